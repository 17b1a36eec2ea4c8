package io.github.brimera.imagepickerkmp.domain.config

/**
 * Crop view settings: enabled turns cropping on for the camera, showRotate shows the rotate
 * button, showCircleMask draws a circle over the selection and isCircleCrop makes the output
 * circular.
 */
data class CropConfig(
    val enabled: Boolean = false,
    val showGrid: Boolean = true,
    val showRotate: Boolean = true,
    val showCircleMask: Boolean = false,
    val isCircleCrop: Boolean = false
)
