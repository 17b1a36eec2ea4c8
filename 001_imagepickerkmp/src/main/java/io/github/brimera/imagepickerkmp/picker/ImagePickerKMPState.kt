/*
 * Holds the Compose state that drives one picker: which picker is shown and how the last call
 * ended. launchCamera or launchGallery resets result to Idle and stores that call's arguments in a
 * PickerMode for the rendering code to read. The picker then reports back through notifySuccess,
 * notifyDismiss or onError. Each of these sets result and returns activeMode to None. Both
 * properties are snapshot state, so composables that read them recompose on each change.
 */
package io.github.brimera.imagepickerkmp.picker

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.models.MimeType
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult

/** The picker that rememberImagePickerKMP renders. */
sealed class PickerMode {
    data object None : PickerMode()

    /**
     * Carries the call's callbacks inside the mode, so they stay reachable for as long as this
     * picker is shown.
     */
    data class Camera(
        val cameraCaptureConfig: CameraCaptureConfig?,
        val enableCrop: Boolean,
        val onError: ((Exception) -> Unit)?,
        val onDismiss: (() -> Unit)?
    ) : PickerMode()

    data class Gallery(
        val allowMultiple: Boolean,
        val mimeTypes: List<MimeType>,
        val selectionLimit: Long,
        val cameraCaptureConfig: CameraCaptureConfig?,
        val enableCrop: Boolean,
        val includeExif: Boolean,
        val onError: ((Exception) -> Unit)?,
        val onDismiss: (() -> Unit)?
    ) : PickerMode()
}

/** How the last picker call ended. */
sealed interface ImagePickerResult {
    data object Idle : ImagePickerResult
    data class Success(val photos: List<PhotoResult>) : ImagePickerResult
    data object Dismissed : ImagePickerResult
    data class Error(val exception: Exception) : ImagePickerResult
}

/**
 * The state behind rememberImagePickerKMP: launchCamera and launchGallery open a picker, whose end
 * sets [result] and closes it again.
 */
@Stable
class ImagePickerKMPState(val config: ImagePickerKMPConfig) {
    /**
     * The private setters leave the launch and notify methods as the only writers.
     */
    var activeMode: PickerMode by mutableStateOf(PickerMode.None)
        private set
    var result: ImagePickerResult by mutableStateOf(ImagePickerResult.Idle)
        private set

    fun launchCamera(
        cameraCaptureConfig: CameraCaptureConfig? = null,
        enableCrop: Boolean = false,
        onError: ((Exception) -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        // The reset comes first so that, while the new picker is open, readers do not see the
        // previous call's Success or Error.
        result = ImagePickerResult.Idle
        activeMode = PickerMode.Camera(cameraCaptureConfig, enableCrop, onError, onDismiss)
    }

    fun launchGallery(
        allowMultiple: Boolean = false,
        mimeTypes: List<MimeType> = listOf(MimeType.IMAGE_ALL),
        selectionLimit: Long = 30,
        cameraCaptureConfig: CameraCaptureConfig? = null,
        enableCrop: Boolean = false,
        includeExif: Boolean = false,
        onError: ((Exception) -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        result = ImagePickerResult.Idle
        activeMode = PickerMode.Gallery(
            allowMultiple, mimeTypes, selectionLimit, cameraCaptureConfig, enableCrop, includeExif, onError, onDismiss
        )
    }

    /**
     * An empty list still ends as Success, not as Dismissed.
     */
    fun notifySuccess(photos: List<PhotoResult>) = finish(ImagePickerResult.Success(photos))

    fun notifyDismiss() = finish(ImagePickerResult.Dismissed)

    fun onError(e: Exception) = finish(ImagePickerResult.Error(e))

    /**
     * The result is written before the mode is closed. A later finish with no new launch simply
     * overwrites the result.
     */
    private fun finish(newResult: ImagePickerResult) {
        result = newResult
        activeMode = PickerMode.None
    }
}
