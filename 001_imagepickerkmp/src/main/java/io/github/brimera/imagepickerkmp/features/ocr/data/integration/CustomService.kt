/*
 * Runs one OCR request against a custom endpoint by building a DeepSeekOCRProvider from the
 * provider's key and url.
 */
package io.github.brimera.imagepickerkmp.features.ocr.data.integration

import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.data.providers.DeepSeekOCRProvider
import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.github.brimera.imagepickerkmp.domain.utils.OCRUtils

/** Sends a file to a custom OCR endpoint through DeepSeekOCRProvider's multipart request. */
internal class CustomService(private val provider: CloudOCRProvider.Custom) {
    suspend fun extractText(imageData: ByteArray, mimeType: String?, fileName: String?): OCRResult {
        // Each call gets a new client, and the finally block closes it whether extraction returns
        // or throws.
        val ocrProvider = DeepSeekOCRProvider(provider.apiKey, provider.url)
        try {
            // The picked file's MIME type wins; otherwise the bytes' signature or the file name
            // decides, so unrecognized bytes in a file named scan.png give image/png.
            val type = mimeType ?: OCRUtils.detectMimeType(imageData, fileName)
            return ocrProvider.extractText(imageData, OCRRequestConfig(mimeType = type))
        } finally {
            ocrProvider.close()
        }
    }
}
