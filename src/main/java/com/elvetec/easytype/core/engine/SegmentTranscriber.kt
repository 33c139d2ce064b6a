/*
 * Suspending contract that turns a SegmentJob plus its raw PCM bytes into text.
 */
package com.elvetec.easytype.core.engine

interface SegmentTranscriber {
    suspend fun transcribe(job: SegmentJob, pcm: ByteArray): String
}
