package io.github.brimera.imagepickerkmp.scanner.picker

/** The scanner's settings: the camera, the permission sheet and the camera screen's extras. */
data class ScannerPickerConfig(
    val camera: ScannerCameraConfig = ScannerCameraConfig(),
    val permissions: ScannerPermissionsConfig = ScannerPermissionsConfig(),
    val uiExtensions: ScannerUiExtensions = ScannerUiExtensions()
) {
    companion object {
        fun default(): ScannerPickerConfig = ScannerPickerConfig()
    }
}

/** Camera settings; advanced.batchMode gathers several scans until the user is done. */
data class ScannerCameraConfig(
    val advanced: ScannerAdvancedConfig = ScannerAdvancedConfig()
)

data class ScannerAdvancedConfig(
    val batchMode: Boolean = false
)

/** Texts of the permission sheet; null keeps the translated I18nKonfig texts. */
data class ScannerPermissionsConfig(
    val title: String? = null,
    val description: String? = null
)

/** What the camera screen shows over the preview. */
data class ScannerUiExtensions(
    val showTorchButton: Boolean = true,
    val showDistanceHint: Boolean = true
)
