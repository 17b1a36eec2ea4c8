package io.github.brimera.imagepickerkmp.features.ocr.model

import io.github.brimera.imagepickerkmp.domain.models.MimeType
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.github.brimera.imagepickerkmp.domain.models.ScanMode

/**
 * What ImagePickerLauncherOCR is given: the provider (through scanMode), the callbacks, the texts
 * shown while the text is extracted, and the picker's file types and crop step.
 */
data class ImagePickerOCRConfig(
    val scanMode: ScanMode,
    val onOCRCompleted: (OCRResult) -> Unit,
    val onError: (Exception) -> Unit,
    val onCancel: () -> Unit = {},
    val extractionIndicators: List<String> = emptyList(),
    val allowedMimeTypes: List<MimeType> = listOf(MimeType.IMAGE_ALL),
    val enableCrop: Boolean = false
)

/** The steps the progress dialog shows. */
enum class OCRProcessState { UPLOADING, PROCESSING, SUCCESS, ERROR }
