/*
 * Opens the platform gallery picker as soon as it is composed, then routes what the user picks.
 * Three remembered states drive it: shouldLaunch is the key of the launch effect,
 * selectedPhotoForConfirmation holds a single pick that waits for crop or custom confirmation, and
 * showCropView chooses which of those two screens renders. Single picks pass through
 * handleSelectionSuccess, while multiple picks go straight to config.onPhotosSelected. Confirming
 * either screen delivers one GalleryPhotoResult and clears the selection. Cancelling clears it and
 * sets shouldLaunch so the picker opens again.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components.gallery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import io.github.brimera.imagepickerkmp.domain.config.CropConfig
import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.models.GalleryPickerConfig
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImageCropView

@Composable
fun GalleryPickerLauncherContent(
    config: GalleryPickerConfig
) {
    // The effect only reruns when this key changes, so it must drop back to false after each
    // launch for a later true to reopen the picker.
    var shouldLaunch by remember { mutableStateOf(false) }
    var selectedPhotoForConfirmation by remember { mutableStateOf<GalleryPhotoResult?>(null) }
    var showCropView by remember { mutableStateOf(false) }
    // Keyed on config so the lambda reads the current callbacks. A custom confirmation view takes
    // priority over cropping: with both configured, showCropView stays false and the custom view
    // renders. With neither configured, the pick is delivered at once as a one-element list.
    val handleSelectionSuccess = remember(config) {
        { photoResult: GalleryPhotoResult ->
            val hasCustomRendering = config.cameraCaptureConfig
                ?.permissionAndConfirmationConfig
                ?.customConfirmationView != null
            if (hasCustomRendering) {
                selectedPhotoForConfirmation = photoResult
            } else if (config.enableCrop) {
                selectedPhotoForConfirmation = photoResult
                showCropView = true
            } else {
                config.onPhotosSelected(listOf(photoResult))
            }
        }
    }
    // compressionLevel is null when config has no cameraCaptureConfig.
    val singlePickerLauncher = rememberSinglePickerLauncher(
        context = config.context,
        onSelectionSuccess = handleSelectionSuccess,
        onSelectionError = config.onError,
        onDismiss = config.onDismiss,
        compressionLevel = config.cameraCaptureConfig?.compressionLevel,
        includeExif = config.includeExif
    )
    // Multiple selections skip crop and custom confirmation entirely, because this launcher
    // reports to onPhotosSelected directly.
    val multiplePickerLauncher = rememberMultiplePickerLauncher(
        context = config.context,
        onSelectionSuccess = config.onPhotosSelected,
        onSelectionError = config.onError,
        onDismiss = config.onDismiss,
        compressionLevel = config.cameraCaptureConfig?.compressionLevel,
        includeExif = config.includeExif,
        selectionLimit = config.selectionLimit
    )
    LaunchedEffect(shouldLaunch) {
        if (shouldLaunch) {
            try {
                // Several types or PDFs need the generic filter; otherwise use the single requested type.
                val mimeType = when {
                    config.mimeTypes.size > 1 -> "*/*"
                    config.mimeTypes.any { it.contains("application/pdf", ignoreCase = true) } -> "*/*"
                    else -> config.mimeTypes.firstOrNull() ?: "image/*"
                }
                if (config.allowMultiple) {
                    multiplePickerLauncher.launch(mimeType)
                } else {
                    singlePickerLauncher.launch(mimeType)
                }
                // If launch throws, this reset is skipped and onError receives the exception.
                shouldLaunch = false
            } catch (e: Exception) {
                config.onError(e)
            }
        }
    }
    // Open the picker as soon as the content is first composed.
    LaunchedEffect(Unit) {
        shouldLaunch = true
    }
    selectedPhotoForConfirmation?.let { galleryPhoto ->
        if (showCropView) {
            // ImageCropView takes a PhotoResult, so the gallery fields are copied across one for
            // one.
            val photoResult = PhotoResult(
                uri = galleryPhoto.uri,
                width = galleryPhoto.width,
                height = galleryPhoto.height,
                fileName = galleryPhoto.fileName,
                fileSize = galleryPhoto.fileSize,
                mimeType = galleryPhoto.mimeType,
                exif = galleryPhoto.exif
            )
            // Fixed crop settings: rotation is shown, the circle mask is hidden and isCircleCrop
            // is true. None of these come from config.
            val cropConfig = CropConfig(
                showRotate = true,
                showCircleMask = false,
                isCircleCrop = true
            )
            // Only the URI and dimensions come from the cropped image. The file name, size, MIME
            // type and EXIF are copied from the original pick, so they describe the uncropped
            // file.
            val onConfirmCrop = remember(galleryPhoto, config) {
                { croppedPhoto: PhotoResult ->
                    config.onPhotosSelected(
                        listOf(
                            GalleryPhotoResult(
                                uri = croppedPhoto.uri,
                                width = croppedPhoto.width,
                                height = croppedPhoto.height,
                                fileName = galleryPhoto.fileName,
                                fileSize = galleryPhoto.fileSize,
                                mimeType = galleryPhoto.mimeType,
                                exif = galleryPhoto.exif
                            )
                        )
                    )
                    // Clearing both states removes the crop view on the next recomposition without
                    // reopening the picker.
                    selectedPhotoForConfirmation = null
                    showCropView = false
                }
            }
            // Setting shouldLaunch back to true changes the effect key from false, which opens the
            // picker again for a new choice.
            val onCancelCrop = {
                selectedPhotoForConfirmation = null
                showCropView = false
                shouldLaunch = true
            }
            ImageCropView(
                photoResult = photoResult,
                config = cropConfig,
                onConfirmCrop = onConfirmCrop,
                onCancelCrop = onCancelCrop
            )
        } else {
            // This branch renders only when a custom view is configured. Otherwise nothing is
            // drawn while a selection is held.
            val customView = config.cameraCaptureConfig?.permissionAndConfirmationConfig?.customConfirmationView
            if (customView != null) {
                val photoResult = PhotoResult(
                    uri = galleryPhoto.uri,
                    width = galleryPhoto.width,
                    height = galleryPhoto.height,
                    fileName = galleryPhoto.fileName,
                    fileSize = galleryPhoto.fileSize,
                    mimeType = galleryPhoto.mimeType,
                    exif = galleryPhoto.exif
                )
                val onConfirmImage = remember(galleryPhoto, config) {
                    { confirmedPhoto: PhotoResult ->
                        config.onPhotosSelected(
                            listOf(
                                GalleryPhotoResult(
                                    uri = confirmedPhoto.uri,
                                    width = confirmedPhoto.width,
                                    height = confirmedPhoto.height,
                                    fileName = galleryPhoto.fileName,
                                    fileSize = galleryPhoto.fileSize,
                                    mimeType = galleryPhoto.mimeType,
                                    exif = galleryPhoto.exif
                                )
                            )
                        )
                        // showCropView is already false on this branch, so clearing the selection
                        // is enough to hide the custom view.
                        selectedPhotoForConfirmation = null
                    }
                }
                val onDismissConfirmation = {
                    selectedPhotoForConfirmation = null
                    shouldLaunch = true
                }
                // The custom view gets the photo, a confirm callback that delivers the result, and
                // a dismiss callback that reopens the picker.
                customView(photoResult, onConfirmImage, onDismissConfirmation)
            }
        }
    }
}
