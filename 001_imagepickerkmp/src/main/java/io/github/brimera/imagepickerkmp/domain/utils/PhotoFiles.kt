package io.github.brimera.imagepickerkmp.domain.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.utils.exif.ExifInterfaceHelper
import io.github.brimera.imagepickerkmp.domain.utils.exif.toExifData
import java.io.File

/**
 * The PhotoResult of a file: its uri, its image bounds (0 for a file that is no image), name,
 * size, the given MIME type and, when asked, its EXIF data.
 */
internal fun photoResultOf(
    context: Context,
    file: File,
    mimeType: String?,
    includeExif: Boolean,
    fileName: String = file.name
): PhotoResult {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    val uri = Uri.fromFile(file)
    val isImage = bounds.outWidth > 0 && bounds.outHeight > 0
    return PhotoResult(
        uri = uri.toString(),
        width = if (isImage) bounds.outWidth else 0,
        height = if (isImage) bounds.outHeight else 0,
        fileName = fileName,
        fileSize = file.length(),
        mimeType = mimeType,
        exif = if (includeExif && isImage) ExifInterfaceHelper.createFromUri(context, uri)?.toExifData() else null
    )
}
