package io.github.brimera.imagepickerkmp.domain.models

/** The text a cloud OCR service read, split into non-blank lines, with what the service adds. */
data class OCRResult(
    val fullText: String,
    val lines: List<String>,
    val language: String? = null,
    val confidence: Float? = null,
    val metadata: Map<String, Any> = emptyMap()
)

/** One OCR request's settings; mimeType is the file's type. */
data class OCRRequestConfig(
    val language: String? = null,
    val prompt: String? = null,
    val timeoutMs: Long = 30_000L,
    val maxTokens: Int? = null,
    val mimeType: String = "image/jpeg"
)
