package io.github.brimera.imagepickerkmp.domain.exceptions

/** A cloud OCR request failed. */
open class CloudOCRException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The OCR service refused the API key. */
class InvalidAPIKeyException(message: String) : CloudOCRException(message)
