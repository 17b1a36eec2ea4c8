/*
 * Represents a scan processing mode. Cloud pairs a cloud OCR provider with request settings, which
 * default to a new OCRRequestConfig, and the companion factories build ready-made Cloud values.
 */
package io.github.brimera.imagepickerkmp.domain.models

import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider

/**
 * Defines the scanning/processing mode
 */
sealed class ScanMode {
    data class Cloud(
        val provider: CloudOCRProvider,
        val config: OCRRequestConfig = OCRRequestConfig()
    ) : ScanMode()

    companion object {
        @Deprecated("Use Cloud(CloudOCRProvider.Gemini(apiKey)) instead")
        fun cloudGemini(apiKey: String) = Cloud(CloudOCRProvider.Gemini(apiKey))

        /**
         * Wraps a Custom provider with a fixed endpoint and a JSON Accept header. The key is
         * passed through unchanged, including null.
         */
        @Deprecated("Use Cloud(CloudOCRProvider.Custom(...)) instead")
        fun cloudDeepSeek(apiKey: String? = null) = Cloud(
            CloudOCRProvider.Custom(
                name = "DeepSeek OCR",
                url = "https://api.alphaxiv.org/models/v1/deepseek/deepseek-ocr/inference",
                apiKey = apiKey,
                defaultHeaders = mapOf("Accept" to "application/json")
            )
        )
    }
}
