package com.elvetec.easytype.data.service

/** Connectivity verdict for the LLM Polish provider. */
enum class LlmConnectivity {
    /** API reachable and the key was accepted. */
    ONLINE,

    /** A provider is configured but its cloud API can't be reached or the key is bad. */
    OFFLINE,

    /** The provider can't be probed, or the needed API key is missing — nothing to check. */
    UNCONFIGURED,

    /** No check has completed yet. */
    UNKNOWN,
}
