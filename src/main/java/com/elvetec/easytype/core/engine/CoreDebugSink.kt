/*
 * A single-method interface, so a lambda can receive debug messages.
 */
package com.elvetec.easytype.core.engine

/** 诊断 tap：接收调试消息。 */
fun interface CoreDebugSink {
    fun record(message: String)
}
