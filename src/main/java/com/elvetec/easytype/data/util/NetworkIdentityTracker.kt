/*
 * Remembers the current network so callers can tell a switch from a repeat; both methods lock on
 * the instance.
 */
package com.elvetec.easytype.data.util

/**
 * 追踪当前网络的身份；同一网络重复 onAvailable 不视为切换，
 * 仅在已有网络被另一网络取代时返回 true。
 */
class NetworkIdentityTracker<T : Any> {
    private var current: T? = null

    @Synchronized
    fun onAvailable(network: T): Boolean {
        val previous = current
        current = network
        return previous != null && previous != network
    }

    /**
     * Losing a non-current network changes nothing and returns false.
     */
    fun onLost(network: T): Boolean = synchronized(this) {
        if (current == network) {
            current = null
            true
        } else {
            false
        }
    }
}
