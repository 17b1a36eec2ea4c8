package io.github.brimera.imagepickerkmp.domain.models

/** The file types the gallery picker can filter on. */
enum class MimeType(val value: String) {
    IMAGE_ALL("image/*"),
    IMAGE_JPEG("image/jpeg"),
    IMAGE_PNG("image/png"),
    IMAGE_GIF("image/gif"),
    IMAGE_WEBP("image/webp"),
    VIDEO_MP4("video/mp4"),
    APPLICATION_PDF("application/pdf")
}
