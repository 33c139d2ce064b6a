/*
 * Holds three flags for microphone, overlay and accessibility permission, each false until set.
 */
package com.elvetec.easytype.ui

data class PermissionGuideUiState(
    val microphoneGranted: Boolean = false,
    val overlayGranted: Boolean = false,
    val accessibilityGranted: Boolean = false,
)
