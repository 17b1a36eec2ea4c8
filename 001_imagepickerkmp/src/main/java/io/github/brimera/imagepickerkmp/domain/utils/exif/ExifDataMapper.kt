/*
 * Copies an ExifInterface's date, make, model, orientation and GPS position into ExifData.
 */
package io.github.brimera.imagepickerkmp.domain.utils.exif

import androidx.exifinterface.media.ExifInterface
import io.github.brimera.imagepickerkmp.domain.models.ExifData

/** The EXIF fields a PhotoResult carries. */
internal fun ExifInterface.toExifData(): ExifData {
    // A null latLong leaves both coordinates null, and dateTaken falls back from the original
    // capture time to TAG_DATETIME.
    val latLong = latLong
    return ExifData(
        dateTaken = getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: getAttribute(ExifInterface.TAG_DATETIME),
        cameraMake = getAttribute(ExifInterface.TAG_MAKE),
        cameraModel = getAttribute(ExifInterface.TAG_MODEL),
        orientation = getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED),
        latitude = latLong?.get(0),
        longitude = latLong?.get(1)
    )
}
