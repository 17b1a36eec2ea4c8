/*
 * Extracts text from a photo through the Gemini provider: analyzeImage loads the photo's bytes,
 * infers their MIME type, sizes a request timeout from both and passes them in an OCRRequestConfig
 * to the provider. Any exception while configuring or extracting is rethrown as a
 * CloudOCRException whose message depends on keywords in the original error. The constructor
 * rejects a blank key with MissingAPIKeyException.
 */
package io.github.brimera.imagepickerkmp.features.ocr.data.analyzers

import io.github.brimera.imagepickerkmp.domain.extensions.loadBytes
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.utils.OCRUtils
import io.github.brimera.imagepickerkmp.features.ocr.data.providers.GeminiOCRProvider
import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException
import io.github.brimera.imagepickerkmp.features.ocr.utils.MissingAPIKeyException

/**
 * Implementación de OCR en la nube usando Google GeminiAPI.
 * 
 * Esta implementación usa Google GeminiAPI para la extracción de texto.
 */
internal class CloudOCRAnalyzer(
    apiKey: String
) : OCRAnalyzer {

    val provider: GeminiOCRProvider = GeminiOCRProvider(apiKey)

    /**
     * Property initializers and init blocks run in declaration order, so the provider already
     * exists when this check runs; a key of only whitespace also fails.
     */
    init {
        if (apiKey.isBlank()) {
            throw MissingAPIKeyException.emptyApiKey("Google Gemini")
        }
    }

    override suspend fun analyzeImage(photoResult: PhotoResult): OCRResult {
        // Loaded outside the try, so a failure here propagates as is, not as CloudOCRException.
        val imageData = photoResult.loadBytes()
        
        val mimeType = OCRUtils.detectMimeType(imageData, null)
        
        return try {
            val requestTimeout = OCRUtils.calculateTimeout(imageData.size, mimeType)

            // Long requests also get a token limit scaled to the file
            val config = if (requestTimeout > 60_000L) {
                // A timeout above 60 seconds, such as 90_000 ms, also gets a derived token limit;
                // otherwise maxTokens keeps the config default.
                OCRRequestConfig(
                    timeoutMs = requestTimeout,
                    maxTokens = OCRUtils.calculateMaxTokens(imageData.size, mimeType),
                    mimeType = mimeType
                )
            } else {
                OCRRequestConfig(
                    timeoutMs = requestTimeout,
                    mimeType = mimeType
                )
            }
            provider.extractText(imageData, config)
        } catch (e: Exception) {
            // Branches are checked in order, case-insensitively, and the first match wins, so
            // "socket timeout" reports a timeout; sizes use integer KB, so 1_536_000 bytes shows
            // as 1500KB.
            val errorMessage = when {
                e.message?.contains("timeout", ignoreCase = true) == true -> {
                    "Request timed out. File size: ${imageData.size / 1024}KB, Type: $mimeType. " +
                    "Consider reducing file size or try again."
                }
                e.message?.contains("socket", ignoreCase = true) == true -> {
                    "Network connection issue. File size: ${imageData.size / 1024}KB, Type: $mimeType. " +
                    "Please check your connection and try again."
                }
                e.message?.contains("content-length", ignoreCase = true) == true -> {
                    "Network response error (content-length mismatch). File size: ${imageData.size / 1024}KB, Type: $mimeType. " +
                    "This is a known issue with some network configurations. Please try again."
                }
                else -> {
                    "Cloud OCR analysis failed: ${e.message}"
                }
            }
            // The original exception stays attached as the cause.
            throw CloudOCRException(errorMessage, e)
        }
    }
}
