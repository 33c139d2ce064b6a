/*
 * Defines the streaming recognizer contract: start registers a listener, audio is pushed in
 * chunks, then finish or cancel ends the stream.
 */
package com.elvetec.easytype.core.engine

/** 流式识别接口。 */
interface LiveAsr {
    interface Listener {
        fun onReady()
        fun onPartial(text: String)
        fun onFinalSentence(text: String, beginMs: Int, endMs: Int)
        fun onError(message: String)
        fun onClosed()          // 连接关闭（非 error）
    }
    fun start(listener: Listener)
    fun sendAudio(bytes: ByteArray, len: Int)
    fun finish()
    fun cancel()
}
