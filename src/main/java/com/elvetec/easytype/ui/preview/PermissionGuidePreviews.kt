/*
 * Previews the permission guide with three fixed PermissionGuideUiState values: nothing granted,
 * accessibility and overlay granted without the microphone, and everything granted. Each preview
 * passes its state directly to PermissionGuideContent over the same opaque dark background. This
 * lets the screen be checked at both extremes and at one partial step.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.ui.PermissionGuideContent
import com.elvetec.easytype.ui.PermissionGuideUiState

@Preview(name = "权限引导 · 全未授权", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun PermissionGuideNothingGrantedPreview() {
    PermissionGuideContent(
        state = PermissionGuideUiState(
            accessibilityGranted = false,
            overlayGranted = false,
            microphoneGranted = false,
        ),
    )
}

@Preview(name = "权限引导 · 部分授权", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun PermissionGuideSomeGrantedPreview() {
    // Only the microphone flag stays false here, so exactly one permission is missing.
    PermissionGuideContent(
        state = PermissionGuideUiState(
            accessibilityGranted = true,
            overlayGranted = true,
            microphoneGranted = false,
        ),
    )
}

@Preview(name = "权限引导 · 全部授权", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun PermissionGuideAllGrantedPreview() {
    PermissionGuideContent(
        state = PermissionGuideUiState(
            accessibilityGranted = true,
            overlayGranted = true,
            microphoneGranted = true,
        ),
    )
}
