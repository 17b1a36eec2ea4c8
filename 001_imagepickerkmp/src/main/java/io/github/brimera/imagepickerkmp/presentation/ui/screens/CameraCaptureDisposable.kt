/*
 * Wraps a CameraXManager as a Compose DisposableEffectResult, so ending the effect stops the
 * camera.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import io.github.brimera.imagepickerkmp.data.camera.CameraXManager

class CameraCaptureDisposable(
    private val cameraManager: CameraXManager
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        cameraManager.stopCamera()
    }
}
