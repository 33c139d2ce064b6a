/*
 * Obtains a Google ID token through the Credential Manager in up to two attempts. getIdToken
 * creates one CredentialManager for the activity and first requests a GetGoogleIdOption
 * credential. Only if that attempt yields neither a token nor the cancellation error does it
 * request again with GetSignInWithGoogleOption. Caught exceptions are logged and turned into a
 * GoogleAuthResult carrying error text instead of being thrown.
 */
package com.elvetec.easytype.data.util

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Google 登录管理器
 *
 * 使用 Credential Manager API (androidx.credentials) 现代方案：
 * 1. 优先尝试 getCredential(GetGoogleIdOption) — One Tap/快速路径
 * 2. 失败则 fallback 到 getCredential(GetSignInWithGoogleOption) — 账号选择器
 *
 * @param logger 应用级日志器
 */
class GoogleAuthManager(private val logger: Logger) {

    /**
     * WEB_CLIENT_ID is passed as the server client ID to both credential options.
     */
    companion object {
        // Web Client ID
        const val WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }

    /**
     * 获取 Google ID Token（自动尝试两条路径）
     *
     * @param activity 当前 Activity（Credential Manager 需要）
     */
    suspend fun getIdToken(activity: Activity): GoogleAuthResult {
        val credentialManager = CredentialManager.create(activity)

        // 第一步：尝试 GetGoogleIdOption (One Tap — 优先快速路径)
        val result = tryGetGoogleIdToken(credentialManager, activity)
        // The early return depends on the exact text "用户取消" produced by tryGetGoogleIdToken's
        // cancel branch. If the two strings drift apart, a user cancel would open the account
        // picker. For example, a NoCredentialException with a message yields an error string that
        // is not the cancel text, so the fallback runs.
        if (result.idToken != null || result.error == "用户取消") {
            return result
        }

        // 第二步：fallback 到 GetSignInWithGoogleOption (弹出账号选择器)
        logger.info("GoogleAuth", "One Tap 失败 (${result.error})，尝试 Sign In With Google 流程")
        // The second attempt's result is returned unchanged; there is no third attempt.
        return trySignInWithGoogle(credentialManager, activity)
    }

    /**
     * 尝试 GetGoogleIdOption (One Tap 快速路径)
     */
    private suspend fun tryGetGoogleIdToken(
        credentialManager: CredentialManager,
        activity: Activity
    ): GoogleAuthResult {
        return try {
            // Setting setFilterByAuthorizedAccounts(false) offers every Google account on the
            // device, not only ones that already authorized this client.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(WEB_CLIENT_ID)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(
                context = activity,
                request = request
            )

            // If the returned credential data cannot be parsed as a Google ID token, the exception
            // falls into the generic catch and the fallback path runs.
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.credential.data)
            logger.info("GoogleAuth", "One Tap 获取 ID Token 成功")
            GoogleAuthResult(idToken = googleIdTokenCredential.idToken)
        } catch (e: GetCredentialCancellationException) {
            logger.info("GoogleAuth", "用户取消登录")
            // This string must stay identical to the one getIdToken compares against.
            GoogleAuthResult(error = "用户取消")
        } catch (e: NoCredentialException) {
            logger.warn("GoogleAuth", "One Tap 无可用凭证: ${e.message}")
            // A null exception message falls back to fixed text, so error is always non-null on
            // this branch.
            GoogleAuthResult(error = e.message ?: "无可用凭证")
        } catch (e: Exception) {
            logger.error("GoogleAuth", "One Tap 失败: ${e.javaClass.simpleName} - ${e.message}")
            GoogleAuthResult(error = e.message ?: "未知错误")
        }
    }

    /**
     * 尝试 GetSignInWithGoogleOption (弹出 Google 账号选择器)
     */
    private suspend fun trySignInWithGoogle(
        credentialManager: CredentialManager,
        activity: Activity
    ): GoogleAuthResult {
        return try {
            // This option shows the Sign In With Google account selector instead of the One Tap
            // sheet.
            val signInOption = GetSignInWithGoogleOption.Builder(
                serverClientId = WEB_CLIENT_ID
            ).build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(signInOption)
                .build()

            val result = credentialManager.getCredential(
                context = activity,
                request = request
            )

            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(result.credential.data)
            logger.info("GoogleAuth", "Sign In With Google 获取 ID Token 成功")
            GoogleAuthResult(idToken = googleIdTokenCredential.idToken)
        } catch (e: GetCredentialCancellationException) {
            logger.info("GoogleAuth", "用户取消登录")
            // This path also returns the cancel text, but only to the caller; nothing retries
            // after it.
            GoogleAuthResult(error = "用户取消")
        } catch (e: Exception) {
            logger.error("GoogleAuth", "Sign In With Google 失败: ${e.javaClass.simpleName} - ${e.message}")
            GoogleAuthResult(error = e.message ?: "未知错误")
        }
    }
}
