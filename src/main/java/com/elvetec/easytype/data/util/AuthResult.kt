package com.elvetec.easytype.data.util

/**
 * Supabase 登录 / 刷新结果
 */
data class AuthResult(
    val success: Boolean,
    val userId: String? = null,
    val email: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val errorMessage: String? = null,
    /** HTTP status when the server answered; null for a network failure. */
    val statusCode: Int? = null
) {
    val error: String? get() = errorMessage

    /** The server rejected the token itself (400 invalid grant or 401), not a passing failure. */
    val isAuthInvalid: Boolean get() = statusCode == 400 || statusCode == 401
}
