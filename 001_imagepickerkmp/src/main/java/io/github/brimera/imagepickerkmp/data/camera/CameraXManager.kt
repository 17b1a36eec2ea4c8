/*
 * Drives one CameraX session for a screen. startCamera gets the provider through
 * withCameraProvider and binds a back-camera preview and a capture use case to the lifecycle
 * owner; takePicture saves the next shot through that capture use case; stopCamera unbinds
 * everything. The three methods share cameraProvider, imageCapture and stopped, so a picture can
 * be taken only after startCamera's bind has finished and before stopCamera. Once stopped is set,
 * a provider that arrives later is dropped without being bound.
 */
package io.github.brimera.imagepickerkmp.data.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import io.github.brimera.imagepickerkmp.domain.config.CapturePhotoPreference
import java.io.File

/**
 * Binds CameraX's preview and photo capture to a screen's lifecycle and takes pictures into JPEG
 * files in the app's cache dir. Failures, such as a camera that CameraX cannot open, go to the
 * given error callbacks.
 */
class CameraXManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var stopped = false

    fun startCamera(previewView: PreviewView, preference: CapturePhotoPreference, onError: (Exception) -> Unit) {
        withCameraProvider(context, { stopped }, onError) { provider ->
            cameraProvider = provider
            val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
            // HIGH_QUALITY gets the quality-maximizing mode, while FAST and BALANCED both get the
            // minimum-latency mode.
            val captureMode = if (preference == CapturePhotoPreference.HIGH_QUALITY) {
                ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
            } else {
                ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
            }
            val capture = ImageCapture.Builder().setCaptureMode(captureMode).build()
            // Clears any use cases left by an earlier bind on this provider before the new preview
            // and capture pair is bound.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
            // Set only after bindToLifecycle returns, so on a first start a bind that throws
            // leaves this null and takePicture keeps failing.
            imageCapture = capture
        }
    }

    fun takePicture(onImageSaved: (File) -> Unit, onError: (Exception) -> Unit) {
        // Before the bind has run, or after stopCamera, onError gets an IllegalStateException and
        // nothing is captured.
        val capture = imageCapture ?: return onError(IllegalStateException("The camera is not ready"))
        val file = File(context.cacheDir, "IMG_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = onImageSaved(file)
                override fun onError(exception: ImageCaptureException) = onError(exception)
            }
        )
    }

    fun stopCamera() {
        stopped = true
        cameraProvider?.unbindAll()
        imageCapture = null
    }
}
