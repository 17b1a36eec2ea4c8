package io.github.brimera.imagepickerkmp.domain.config

import io.github.brimera.imagepickerkmp.domain.models.MimeType

/** The camera screen's gallery button: how many files of which types it picks. */
data class GalleryConfig(
    val allowMultiple: Boolean = false,
    val allowedMimeTypes: List<MimeType> = listOf(MimeType.IMAGE_ALL),
    val maxImages: Int? = null
)
