/*
 * Five connectivity states; OcrConnectivityState uses UNKNOWN as its default status.
 */
package com.elvetec.easytype.data.service

enum class OcrConnectivity { ONLINE, OFFLINE, UNCONFIGURED, DISABLED, UNKNOWN }
