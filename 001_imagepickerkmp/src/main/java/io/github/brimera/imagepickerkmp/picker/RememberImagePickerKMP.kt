package io.github.brimera.imagepickerkmp.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.presentation.ui.components.GalleryPickerLauncher
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImagePickerLauncher

/**
 * Creates and remembers an [ImagePickerKMPState] tied to the calling composable's lifecycle.
 *
 * @param config Optional reusable camera / crop configuration that becomes the
 *   global fallback for every picker call on this state.
 * @return A memoised [ImagePickerKMPState] instance for the lifetime of the
 *   calling composition.
 */
@Composable
public fun rememberImagePickerKMP(
    config: ImagePickerKMPConfig = ImagePickerKMPConfig()
): ImagePickerKMPState {
    // remember has no key, so config is read only on first composition; a later config changes the
    // state's fallback only when this call leaves composition and returns. The renderers below
    // still resolve against the current config.
    val state = remember { ImagePickerKMPState(config) }
    // rememberUpdatedState lets the remembered lambdas forward to the current
    // state on every call while staying referentially stable.
    val currentState by rememberUpdatedState(state)
    // Remembered once so the renderers receive the same lambda on every recomposition.
    val notifySuccessFn = remember { { photos: List<PhotoResult> -> currentState.notifySuccess(photos) } }
    val onDismissDefault = remember { { currentState.notifyDismiss() } }
    // Fallbacks for modes without their own handler; a per-call onError or onDismiss replaces
    // these, so the state is not notified through them.
    val onErrorDefault = remember { { e: Exception -> currentState.onError(e) } }

    // Reading `activeMode` here re-runs this function when the mode changes,
    // which re-invokes the renderer inside the `when` below.
    when (val mode = state.activeMode) {
        is PickerMode.Camera -> {
            // Global defaults are applied at render time.
            val resolvedCam = ImagePickerConfigResolver.applyGlobalDefaults(
                mode.cameraCaptureConfig, config
            )
            ImagePickerLauncher(
                ImagePickerConfig(
                    // Wraps the single captured photo into a list.
                    onPhotoCaptured = remember {
                        { photo: PhotoResult -> notifySuccessFn(listOf(photo)) }
                    },
                    onError = mode.onError ?: onErrorDefault,
                    onDismiss = mode.onDismiss ?: onDismissDefault,
                    cameraCaptureConfig = resolvedCam,
                    enableCrop = mode.enableCrop
                )
            )
        }
        is PickerMode.Gallery -> {
            // Build a CameraCaptureConfig for gallery when crop is needed.
            // When an explicit config was provided from the picker call, honour it;
            // otherwise fall back to global crop defaults.
            val galleryCamConfig = when {
                // An explicit per-call config wins and is resolved even when enableCrop is false.
                mode.cameraCaptureConfig != null ->
                    ImagePickerConfigResolver.applyGlobalDefaults(
                        mode.cameraCaptureConfig, config
                    )
                // Crop without an explicit config gets a config whose only set field is the global
                // cropConfig, before other global defaults are applied.
                mode.enableCrop ->
                    ImagePickerConfigResolver.applyGlobalDefaults(
                        CameraCaptureConfig(cropConfig = config.cropConfig), config
                    )
                else -> null
            }
            GalleryPickerLauncher(
                onPhotosSelected = notifySuccessFn,
                onError = mode.onError ?: onErrorDefault,
                onDismiss = mode.onDismiss ?: onDismissDefault,
                allowMultiple = mode.allowMultiple,
                mimeTypes = mode.mimeTypes,
                selectionLimit = mode.selectionLimit,
                cameraCaptureConfig = galleryCamConfig,
                enableCrop = mode.enableCrop,
                fileFilterDescription = null,
                includeExif = mode.includeExif
            )
        }
        is PickerMode.None -> { /* No active picker. */ }
    }

    return state
}
