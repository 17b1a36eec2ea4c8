package io.github.brimera.imagepickerkmp.domain.config

import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult

/**
 * What ImagePickerLauncher is given: where the result goes and how the camera behaves.
 * onPhotosSelected receives the picks of the camera screen's gallery button; without it the first
 * pick goes to onPhotoCaptured.
 */
data class ImagePickerConfig(
    val onPhotoCaptured: (PhotoResult) -> Unit,
    val onPhotosSelected: ((List<GalleryPhotoResult>) -> Unit)? = null,
    val onError: (Exception) -> Unit,
    val onDismiss: () -> Unit = {},
    val cameraCaptureConfig: CameraCaptureConfig = CameraCaptureConfig(),
    val enableCrop: Boolean = false
)
