package io.github.brimera.imagepickerkmp.domain.extensions

import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import java.io.File
import java.net.URI

/** The bytes of the result's file (a file uri or a plain path). */
fun PhotoResult.loadBytes(): ByteArray =
    (if (uri.startsWith("file:")) File(URI(uri)) else File(uri)).readBytes()
