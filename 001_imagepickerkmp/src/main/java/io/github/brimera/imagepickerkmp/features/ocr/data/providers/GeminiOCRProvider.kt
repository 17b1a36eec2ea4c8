/*
 * Wraps GeminiService for the analyzer and bounds each extraction by the request's time limit.
 */
package io.github.brimera.imagepickerkmp.features.ocr.data.providers

import io.github.brimera.imagepickerkmp.data.integration.GeminiService
import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import kotlinx.coroutines.withTimeout

/** Runs GeminiService for the analyzer, within the request's time limit. */
internal class GeminiOCRProvider(apiKey: String) {
    private val service = GeminiService(apiKey)

    /**
     * Only timeoutMs and mimeType are read from config; once the limit passes, withTimeout cancels
     * the call with a TimeoutCancellationException.
     */
    suspend fun extractText(imageData: ByteArray, config: OCRRequestConfig): OCRResult =
        withTimeout(config.timeoutMs) { service.extractText(imageData, config.mimeType) }
}
