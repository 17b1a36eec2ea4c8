/*
 * Holds one parsed OCR result entry, which kotlinx.serialization decodes from JSON.
 */
package io.github.brimera.imagepickerkmp.data.integration

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys as written, and each field is null when its key is missing.
 */
@Serializable
internal data class OCRSpaceParsedResult(
    val ParsedText: String? = null,
    val FileParseExitCode: String? = null,
    val ErrorMessage: String? = null,
    val ErrorDetails: String? = null,
)
