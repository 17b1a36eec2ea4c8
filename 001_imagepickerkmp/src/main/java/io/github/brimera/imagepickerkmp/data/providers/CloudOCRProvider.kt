package io.github.brimera.imagepickerkmp.data.providers

import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.domain.models.OCRResult

/** The cloud service that reads the text: Google Gemini, or a custom endpoint at [Custom.url]. */
sealed class CloudOCRProvider {
    abstract val name: String

    data class Gemini(val apiKey: String) : CloudOCRProvider() {
        override val name: String get() = "Google Gemini"
    }

    data class Custom(
        override val name: String,
        val url: String,
        val apiKey: String? = null,
        val defaultHeaders: Map<String, String> = emptyMap()
    ) : CloudOCRProvider()
}

/** A client of one OCR service. */
interface CloudOCRProviderInterface {
    val providerName: String
    suspend fun extractText(imageData: ByteArray, config: OCRRequestConfig): OCRResult
    suspend fun isAvailable(): Boolean
    fun getProviderInfo(): ProviderInfo
    fun close()
}

/** What a provider says of itself. */
data class ProviderInfo(
    val name: String,
    val description: String,
    val supportsMultiLanguage: Boolean,
    val supportsFormulas: Boolean,
    val supportsTables: Boolean,
    val maxImageSize: Long,
    val pricing: String,
    val freeTier: String,
    val documentationUrl: String
)
