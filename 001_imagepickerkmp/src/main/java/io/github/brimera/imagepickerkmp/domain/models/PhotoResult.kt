package io.github.brimera.imagepickerkmp.domain.models

/**
 * A captured or picked file: its uri (a file uri in the app's cache dir), pixel size (0 for a file
 * that is no image), name, size in bytes, MIME type and, when asked for, its EXIF data.
 */
data class PhotoResult(
    val uri: String,
    val width: Int,
    val height: Int,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val exif: ExifData? = null
)

/** The gallery's result is the same thing as the camera's. */
typealias GalleryPhotoResult = PhotoResult

/** The EXIF fields that a picked or captured image carries, null where the image has none. */
data class ExifData(
    val dateTaken: String? = null,
    val cameraMake: String? = null,
    val cameraModel: String? = null,
    val orientation: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
