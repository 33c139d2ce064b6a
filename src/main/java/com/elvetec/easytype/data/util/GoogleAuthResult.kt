package com.elvetec.easytype.data.util

/**
 * Google 登录结果
 */
data class GoogleAuthResult(
    val idToken: String? = null,
    val error: String? = null
)
