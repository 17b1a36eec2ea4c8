package io.github.brimera.imagepickerkmp.domain.models

import android.content.Context
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig

/** What GalleryPickerLauncherContent renders: the activity, the callbacks and the filter. */
data class GalleryPickerConfig(
    val context: Context,
    val onPhotosSelected: (List<GalleryPhotoResult>) -> Unit,
    val onError: (Exception) -> Unit,
    val onDismiss: (() -> Unit)?,
    val allowMultiple: Boolean,
    val selectionLimit: Long,
    val mimeTypes: List<String>,
    val cameraCaptureConfig: CameraCaptureConfig?,
    val enableCrop: Boolean,
    val includeExif: Boolean
)
