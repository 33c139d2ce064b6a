package com.elvetec.easytype.data.util

import java.io.IOException

/**
 * When a failed speech request is tried again: network failures, timeouts and the HTTP statuses
 * that mean "try later" (408, 429, 5xx), while fewer than [MAX_ATTEMPTS_PER_ENGINE] attempts ran.
 */
object AsrRequestPolicy {
    const val MAX_ATTEMPTS_PER_ENGINE = 2

    // Providers report HTTP failures as "... error <code>: <body>".
    private val HTTP_STATUS = Regex("""error (\d{3})\b""")

    fun shouldRetry(e: Exception, attemptsSoFar: Int): Boolean {
        if (attemptsSoFar >= MAX_ATTEMPTS_PER_ENGINE) return false
        if (e is IOException) return true
        val code = HTTP_STATUS.find(e.message.orEmpty())?.groupValues?.get(1)?.toInt() ?: return false
        return code == 408 || code == 429 || code >= 500
    }
}
