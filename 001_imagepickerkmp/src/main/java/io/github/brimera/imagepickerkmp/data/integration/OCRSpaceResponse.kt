/*
 * Models the JSON reply to an OCR request so that kotlinx.serialization can decode it into
 * results, error fields and timing values.
 */
package io.github.brimera.imagepickerkmp.data.integration

import kotlinx.serialization.Serializable

@Serializable
internal data class OCRSpaceResponse(
    val ParsedResults: List<OCRSpaceParsedResult>? = null,
    val OCRExitCode: String? = null,
    val IsErroredOnProcessing: Boolean? = null,
    val ErrorMessage: List<String>? = null,
    val ErrorDetails: String? = null,
    val ProcessingTimeInMilliseconds: String? = null,
    val SearchablePDFURL: String? = null
)
