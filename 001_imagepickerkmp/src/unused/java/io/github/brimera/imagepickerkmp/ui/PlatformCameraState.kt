/*
 * Creates a PlatformCameraState during composition and reuses that instance across recompositions
 * until the config, permission manager, capture manager or scope changes.
 */
package io.github.brimera.imagepickerkmp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import io.github.brimera.imagepickerkmp.camera.AndroidPhotoCaptureManager
import io.github.brimera.imagepickerkmp.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.core.permissions.PermissionManager

@Composable
fun rememberPlatformCameraState(
    config: ImagePickerConfig,
    permissionManager: PermissionManager,
    manager: AndroidPhotoCaptureManager
): PlatformCameraState {
    // This scope belongs to the composition, so coroutines launched in it are cancelled when this
    // composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    return remember(config, permissionManager, manager, coroutineScope) {
        PlatformCameraState(config, permissionManager, manager, coroutineScope)
    }
}
