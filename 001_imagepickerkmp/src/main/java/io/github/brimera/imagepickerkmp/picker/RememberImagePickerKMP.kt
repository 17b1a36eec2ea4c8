package io.github.brimera.imagepickerkmp.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import io.github.brimera.imagepickerkmp.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.ui.PlatformCameraRenderer
import io.github.brimera.imagepickerkmp.ui.PlatformGalleryRenderer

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
    val notifyCropPendingFn = remember { { currentState.notifyCropPending() } }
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
            PlatformCameraRenderer(
                ImagePickerConfig(
                    // Wraps the single captured photo into a list.
                    onSuccess = remember {
                        { photo: PhotoResult -> notifySuccessFn(listOf(photo)) }
                    },
                    onError = mode.onError ?: onErrorDefault,
                    onDismiss = mode.onDismiss ?: onDismissDefault,
                    cameraCaptureConfig = resolvedCam,
                    enableCrop = mode.enableCrop,
                    onCropPending = notifyCropPendingFn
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
            PlatformGalleryRenderer(
                onSuccess = notifySuccessFn,
                onError = mode.onError ?: onErrorDefault,
                onDismiss = mode.onDismiss ?: onDismissDefault,
                allowMultiple = mode.allowMultiple,
                mimeTypes = mode.mimeTypes,
                selectionLimit = mode.selectionLimit,
                cameraConfig = galleryCamConfig,
                enableCrop = mode.enableCrop,
                includeExif = mode.includeExif,
                mimeTypeMismatchMessage = mode.mimeTypeMismatchMessage,
                // Notify state when handing off to native crop.
                onCropPending = notifyCropPendingFn
            )
        }
        is PickerMode.None -> { /* No active picker. */ }
    }

    return state
}
