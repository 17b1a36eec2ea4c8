package io.github.brimera.imagepickerkmp.domain.config

/**
 * Camera settings shared by the camera screen, its gallery button and the crop view.
 */
data class CameraCaptureConfig(
    val preference: CapturePhotoPreference = CapturePhotoPreference.BALANCED,
    val includeExif: Boolean = false,
    val cropConfig: CropConfig = CropConfig(),
    val compressionLevel: CompressionLevel? = null,
    val permissionAndConfirmationConfig: PermissionAndConfirmationConfig = PermissionAndConfirmationConfig(),
    val galleryConfig: GalleryConfig = GalleryConfig(),
    val uiConfig: UiConfig = UiConfig()
)

/** Trade-off between capture latency and image quality; HIGH_QUALITY shows the HD badge. */
enum class CapturePhotoPreference { FAST, BALANCED, HIGH_QUALITY }

/** JPEG quality used when a picked image is re-encoded. */
enum class CompressionLevel(val quality: Int) { LOW(95), MEDIUM(80), HIGH(60) }
