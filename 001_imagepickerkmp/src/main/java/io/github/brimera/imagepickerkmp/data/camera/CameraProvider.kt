package io.github.brimera.imagepickerkmp.data.camera

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

/**
 * Fetches CameraX's camera provider and hands it to [bind] on the main thread. A screen that left
 * before the camera was ready ([isReleased]) gets no camera and no error; a failure of the fetch or
 * of [bind] goes to [onError]. Used by the camera screen and the scanner.
 */
fun withCameraProvider(
    context: Context,
    isReleased: () -> Boolean,
    onError: (Exception) -> Unit,
    bind: (ProcessCameraProvider) -> Unit
) {
    val future = try {
        ProcessCameraProvider.getInstance(context)
    } catch (e: Exception) {
        onError(e)
        return
    }
    future.addListener({
        if (isReleased()) return@addListener
        try {
            bind(future.get())
        } catch (e: Exception) {
            onError(e)
        }
    }, ContextCompat.getMainExecutor(context))
}
