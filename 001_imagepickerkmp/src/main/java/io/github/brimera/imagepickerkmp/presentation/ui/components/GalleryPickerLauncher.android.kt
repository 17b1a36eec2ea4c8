/*
 * Android side of the gallery picker. It reads the composition's Context, requires it to be a
 * ComponentActivity, converts the MimeType enums to their string values and packs everything into
 * a GalleryPickerConfig that GalleryPickerLauncherContent renders. The callbacks are passed
 * straight through, so selection, errors and dismissal reach the caller from the content layer.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.models.GalleryPickerConfig
import io.github.brimera.imagepickerkmp.domain.models.MimeType
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.getStringResource
import io.github.brimera.imagepickerkmp.presentation.ui.components.gallery.GalleryPickerLauncherContent

/**
 * Composable component that launches the gallery picker interface.
 *
 * @param onPhotosSelected Callback for successful photo selection
 * @param onError Callback for error handling
 * @param onDismiss Optional callback when picker is dismissed
 * @param allowMultiple Whether multiple photo selection is allowed
 * @param mimeTypes List of MimeType enums for file filtering (e.g., [MimeType.IMAGE_PNG, MimeType.VIDEO_MP4])
 * @param selectionLimit Maximum number of photos that can be selected when multiple selection is enabled
 * @param cameraCaptureConfig Configuration for camera capture functionality
 * @param includeExif Include the EXIF from the image in the photo result
 */
@Suppress("LongParameterList")
@Composable
fun GalleryPickerLauncher(
    onPhotosSelected: (List<GalleryPhotoResult>) -> Unit,
    onError: (Exception) -> Unit,
    onDismiss: (() -> Unit)?,
    allowMultiple: Boolean,
    mimeTypes: List<MimeType>,
    selectionLimit: Long,
    cameraCaptureConfig: CameraCaptureConfig?,
    enableCrop: Boolean,
    fileFilterDescription: String?,
    includeExif: Boolean
) {
    val context = LocalContext.current

    // Any other Context, such as an application context, reports a localized invalid-context error
    // through onError and renders nothing.
    if (context !is ComponentActivity) {
        onError(Exception(getStringResource(StringResource.INVALID_CONTEXT_ERROR)))
        return
    }

    // The config carries plain strings, so an IMAGE_PNG entry becomes its value property. An empty
    // list stays empty.
    val mimeTypeStrings = mimeTypes.map { it.value }

    // The smart cast after the check lets the activity itself be stored as the config's context.
    val config = GalleryPickerConfig(
        context = context,
        onPhotosSelected = onPhotosSelected,
        onError = onError,
        onDismiss = onDismiss,
        allowMultiple = allowMultiple,
        selectionLimit = selectionLimit,
        mimeTypes = mimeTypeStrings,
        cameraCaptureConfig = cameraCaptureConfig,
        enableCrop = enableCrop,
        includeExif = includeExif
    )

    // Rendering and launching are left entirely to this content composable.
    GalleryPickerLauncherContent(config = config)
}
