package io.github.brimera.imagepickerkmp.picker

import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.CapturePhotoPreference
import io.github.brimera.imagepickerkmp.domain.config.CompressionLevel
import io.github.brimera.imagepickerkmp.domain.config.CropConfig

/** Defaults for every picker call of one [ImagePickerKMPState]. */
data class ImagePickerKMPConfig(
    val preference: CapturePhotoPreference = CapturePhotoPreference.BALANCED,
    val includeExif: Boolean = false,
    val cropConfig: CropConfig = CropConfig(),
    val compressionLevel: CompressionLevel? = null
)

/** Merges a call's camera config with the state's global defaults. */
object ImagePickerConfigResolver {
    /** The call's config where it differs from the defaults, the global value elsewhere. */
    fun applyGlobalDefaults(perCall: CameraCaptureConfig?, global: ImagePickerKMPConfig): CameraCaptureConfig {
        val defaults = CameraCaptureConfig()
        val call = perCall ?: defaults
        return call.copy(
            preference = if (call.preference == defaults.preference) global.preference else call.preference,
            includeExif = call.includeExif || global.includeExif,
            cropConfig = if (call.cropConfig == defaults.cropConfig) global.cropConfig else call.cropConfig,
            compressionLevel = call.compressionLevel ?: global.compressionLevel
        )
    }
}
