/*
 * Handles the live recognition client reporting that it is ready. It shows a listening prompt in
 * the status state, then hands all the caller-owned state to startCapture. Nothing is kept here:
 * the MutableState holders, lists and PCM buffer are shared by reference, so the caller sees
 * whatever startCapture writes into them.
 */
package com.elvetec.easytype.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.core.engine.SentenceMark
import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.data.service.realtime.RtLiveAsrClient
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayOutputStream

/** 连接就绪：更新状态 → 开始采集。 */
internal fun onReady(client: RtLiveAsrClient, sampleRateHz: Int,
    status: MutableState<String>, ui: CoroutineScope,
    audioRecord: MutableState<AudioRecord?>, capturing: MutableState<Boolean>,
    error: MutableState<String>, postprocessing: MutableState<Boolean>, whitePool: SnapshotStateList<SentenceMark>, segStartByte: MutableState<Int>,
    bytesPerSec: Int, pcmAll: ByteArrayOutputStream, minDurationSec: MutableState<Int>, minChars: MutableState<Int>, releaseTailBytes: Int,
    segCounter: MutableState<Int>, segments: SnapshotStateList<RtSeg>, batchPolicy: MutableState<String>, trimSilence: MutableState<Boolean>,
    paddingBytes: Int,
    app: EasyTypeApp, sampleRate: Int, maxDurationSec: MutableState<Int>,
    liveByte: MutableState<Int>) {
    status.value = "聆听中…开始说话"
    // The arguments follow startCapture's parameter order, with client and sampleRateHz moved to
    // the end; status is not passed on.
    startCapture(ui, audioRecord, capturing, error, postprocessing, whitePool, segStartByte, bytesPerSec, pcmAll,
        minDurationSec, minChars, releaseTailBytes, segCounter, segments, batchPolicy, trimSilence, paddingBytes,
        app, sampleRate, maxDurationSec, liveByte, client, sampleRateHz)
}
