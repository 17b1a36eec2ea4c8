package io.github.brimera.imagepickerkmp.presentation.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.CropConfig
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.getStringResource
import io.github.brimera.imagepickerkmp.presentation.ui.extensions.getActivity
import io.github.brimera.imagepickerkmp.presentation.ui.screens.CameraCaptureView

/**
 * An image picker launcher that provides camera functionality for Android.
 *
 * This composable shows a [CameraCaptureView] for capturing new images using the
 * device camera, with optional cropping. Unlike the gallery picker launcher, this one
 * focuses on capturing new images.
 *
 * ## Parameters
 *
 * @param config The [ImagePickerConfig] holding the callbacks (photo captured,
 *   photos selected, error, dismiss), the [CameraCaptureConfig] and the
 *   `enableCrop` flag. Cropping is enabled when either the crop config of the
 *   camera configuration is enabled or `enableCrop` is true.
 *
 * ## Error Handling
 *
 * If the current context does not resolve to a [ComponentActivity], the error
 * callback of [config] is invoked with an [Exception] and nothing is shown.
 *
 * @see CameraCaptureConfig for detailed camera configuration options
 * @see CropConfig for image cropping configuration
 * @see PhotoResult for the structure of captured photo data
 * @see GalleryPickerLauncher for gallery-based photo selection
 */
@Composable
fun ImagePickerLauncher(config: ImagePickerConfig) {
    val context = LocalContext.current

    // The activity comes from getActivity rather than a direct type check on the context.
    val activity = context.getActivity()

    if (activity !is ComponentActivity) {
        // Like the gallery launcher, this fires during composition and repeats on each
        // recomposition while no activity is found.
        config.onError(Exception(getStringResource(StringResource.INVALID_CONTEXT_ERROR)))
        return
    }
  // remember(config) keeps the same lambda across recompositions and only rebuilds it when config
  // changes.
  val onPhotoCaptured= remember(config) {
      { photoResult: PhotoResult ->
            config.onPhotoCaptured(photoResult)
        }
  }

    val onError = remember(config) {
        { exception: Exception ->
          config.onError(exception)
        }
    }

    // Only cropConfig changes; preference and includeExif are copied back unchanged.
    val safeCameraConfig = config.cameraCaptureConfig.copy(
        preference = config.cameraCaptureConfig.preference,
        includeExif = config.cameraCaptureConfig.includeExif,
        cropConfig = when {
            // An enabled crop config on the camera side wins over enableCrop. With enableCrop
            // alone, a default crop with grid and rotation is used.
            config.cameraCaptureConfig.cropConfig.enabled -> config.cameraCaptureConfig.cropConfig
            config.enableCrop -> CropConfig(
                enabled = true,
                showGrid = true,
                showRotate = true
            )
            else -> config.cameraCaptureConfig.cropConfig
        }
    )

    // This matches the first two branches above, so it is true exactly when
    // safeCameraConfig.cropConfig.enabled is true.
    val useLegacyCrop = config.cameraCaptureConfig.cropConfig.enabled || config.enableCrop

    CameraCaptureView(
        activity = activity,
        onPhotoCaptured =  onPhotoCaptured,
        onPhotosSelected = config.onPhotosSelected,
        onError = onError,
        onDismiss = config.onDismiss,
        cameraConfig = safeCameraConfig,
        enableCrop = useLegacyCrop,
    )
}
