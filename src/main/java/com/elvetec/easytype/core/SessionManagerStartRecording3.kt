package com.elvetec.easytype.core

/** 在协程中执行链 B。 */
internal suspend fun SessionManager.resumeChainsIfPending() {
    // Suspends the caller until runChainB returns, inside the caller's coroutine.
    runChainB()
}
