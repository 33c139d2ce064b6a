package com.elvetec.easytype.data.util

import java.io.IOException

/**
 * Retry rule for one ASR request against one engine: a failure is retried while fewer than
 * [MAX_ATTEMPTS_PER_ENGINE] attempts have failed and the error is transient (network I/O, HTTP 408,
 * 429 or 5xx). Bad keys, other 4xx answers and local errors fail at once.
 */
object AsrRequestPolicy {
    const val MAX_ATTEMPTS_PER_ENGINE = 3

    private val HTTP_CODE = Regex("""(?:error|HTTP)\s+(\d{3})\b""")

    /** [attempt] is the number of failed attempts so far, counting this one (the first is 1). */
    fun shouldRetry(error: Exception, attempt: Int): Boolean {
        if (attempt >= MAX_ATTEMPTS_PER_ENGINE) return false
        if (error is IOException) return true
        val code = HTTP_CODE.find(error.message.orEmpty())?.groupValues?.get(1)?.toInt() ?: return false
        return code == 408 || code == 429 || code >= 500
    }
}
