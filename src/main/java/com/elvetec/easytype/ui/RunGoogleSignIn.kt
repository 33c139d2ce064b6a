/*
 * Signs in with Google through the account holder and copies the outcome into the Compose states
 * passed in. Any earlier non-local remote session is ended first, and the context must be an
 * Activity. Both outcomes of the sign-in end with loading set to false and the login options
 * hidden.
 */
package com.elvetec.easytype.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.ui.state.AccountsStateHolder

suspend fun runGoogleSignIn(
    accountHolder: AccountsStateHolder, settings: AppSettings, context: Context,
    isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    remoteEmail: MutableState<String?>, currentUserId: MutableState<String?>,
    showLoginOptions: MutableState<Boolean>, remoteProvider: MutableState<String?>
) {
    setIsLoading(isLoading, true)
    setErrorMessage(errorMessage, null)

    // Drop the previous remote session before signing in again
    if (getRemoteEmail(remoteEmail) != null && getCurrentUserId(currentUserId) != "local") {
        accountHolder.stopPeriodicSync()
        accountHolder.stopStartupSync()
        settings.clearAuth()
    }

    // Sign-in needs an Activity, so any other context sets an error and returns with loading
    // cleared.
    val activity = context as? Activity
    if (activity == null) {
        setErrorMessage(errorMessage, "无法获取 Activity 上下文")
        setIsLoading(isLoading, false)
        return
    }

    val result = accountHolder.signInWithGoogle(activity)
    if (result.success) {
        setCurrentUserId(currentUserId, result.userId!!)
        settings.currentUserId = result.userId
        setRemoteEmail(remoteEmail, result.email)
        setRemoteProvider(remoteProvider, "google")
        // The token is handed to the holder before launchStartupSync is called.
        accountHolder.setAccessToken(result.accessToken)
        accountHolder.launchStartupSync()
        accountHolder.logInfo("Account: logged in as ${result.email}")
        setIsLoading(isLoading, false)
        setShowLoginOptions(showLoginOptions, false)
    } else {
        setErrorMessage(errorMessage, result.error)
        setIsLoading(isLoading, false)
        setShowLoginOptions(showLoginOptions, false)
    }
}

/**
 * These small private helpers only read or assign value, so each state change reads as a named
 * step.
 */
private fun setIsLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun getRemoteEmail(state: MutableState<String?>): String? = state.value
private fun getCurrentUserId(state: MutableState<String?>): String? = state.value
private fun setCurrentUserId(state: MutableState<String?>, value: String) { state.value = value }
private fun setRemoteEmail(state: MutableState<String?>, value: String?) { state.value = value }
private fun setRemoteProvider(state: MutableState<String?>, value: String?) { state.value = value }
private fun setShowLoginOptions(state: MutableState<Boolean>, value: Boolean) { state.value = value }
