/*
 * Wraps the system content pickers as Compose launchers and turns each picked uri into a
 * GalleryPhotoResult for a copy in the app's cache dir. copyPickedFile reads all the bytes, probes
 * them for image bounds, and then either re-encodes or copies them as they are. Any exception
 * while copying goes to onSelectionError instead of the success callback. In a multiple pick, one
 * file that fails ends the whole selection with the error.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import io.github.brimera.imagepickerkmp.domain.config.CompressionLevel
import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.utils.exif.ExifInterfaceHelper
import io.github.brimera.imagepickerkmp.domain.utils.exif.toExifData
import io.github.brimera.imagepickerkmp.domain.utils.photoResultOf
import java.io.File
import java.io.IOException

/** The system picker for one file; a pick becomes a GalleryPhotoResult, no pick calls onDismiss. */
@Composable
fun rememberSinglePickerLauncher(
    context: Context,
    onSelectionSuccess: (GalleryPhotoResult) -> Unit,
    onSelectionError: (Exception) -> Unit,
    onDismiss: (() -> Unit)?,
    compressionLevel: CompressionLevel?,
    includeExif: Boolean
): ManagedActivityResultLauncher<String, Uri?> =
    rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) {
            // A cancelled picker gives a null uri. When onDismiss is null, the cancel is ignored.
            onDismiss?.invoke()
        } else {
            try {
                onSelectionSuccess(copyPickedFile(context, uri, compressionLevel, includeExif))
            } catch (e: Exception) {
                onSelectionError(e)
            }
        }
    }

/** The system picker for several files; the first selectionLimit are kept, an empty pick calls onDismiss. */
@Composable
fun rememberMultiplePickerLauncher(
    context: Context,
    onSelectionSuccess: (List<GalleryPhotoResult>) -> Unit,
    onSelectionError: (Exception) -> Unit,
    onDismiss: (() -> Unit)?,
    compressionLevel: CompressionLevel?,
    includeExif: Boolean,
    selectionLimit: Long
): ManagedActivityResultLauncher<String, List<Uri>> =
    rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) {
            onDismiss?.invoke()
        } else {
            try {
                // Keeps the list order. A selectionLimit of 2 with five uris keeps the first two.
                // A limit of 0 or less keeps none and passes an empty list to onSelectionSuccess.
                val kept = uris.filterIndexed { index, _ -> index < selectionLimit }
                onSelectionSuccess(kept.map { copyPickedFile(context, it, compressionLevel, includeExif) })
            } catch (e: Exception) {
                onSelectionError(e)
            }
        }
    }

/**
 * Copies a picked file into the cache dir: an image is re-encoded as JPEG when a compression level
 * is given, anything else is copied as it is. The result describes the copy.
 */
internal fun copyPickedFile(
    context: Context,
    uri: Uri,
    compressionLevel: CompressionLevel?,
    includeExif: Boolean
): GalleryPhotoResult {
    val resolver = context.contentResolver
    // Reads the whole file into memory; both the probe and the full decode below work on these
    // bytes. A null stream becomes an IOException.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Cannot read $uri")
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, only the size and mime fields of bounds are filled. Bytes that
    // are no image leave the sizes non-positive, so isImage is false.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val isImage = bounds.outWidth > 0 && bounds.outHeight > 0
    // The name comes from the provider's display name, then from the uri's last path segment, then
    // from a fixed fallback.
    val name = displayName(context, uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    // The nanoTime part keeps two copies with the same display name apart.
    val copy = File(context.cacheDir, "GALLERY_${System.nanoTime()}_$name")
    // Uses the provider's type first, then the type found by the bounds probe, then a generic
    // binary type.
    var mimeType = resolver.getType(uri) ?: bounds.outMimeType ?: "application/octet-stream"
    // Re-encoding needs both conditions: a non-image is copied byte for byte, and so is an image
    // when no level is given.
    if (isImage && compressionLevel != null) {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Cannot decode $uri")
        copy.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, compressionLevel.quality, it) }
        mimeType = "image/jpeg"
    } else {
        copy.writeBytes(bytes)
    }
    // EXIF is read below from the original uri rather than from the copy, so a re-encoded JPEG
    // still gets the source's data.
    val result = photoResultOf(context, copy, mimeType, includeExif = false, fileName = name)
    return if (includeExif && isImage) result.copy(exif = ExifInterfaceHelper.createFromUri(context, uri)?.toExifData()) else result
}

private fun displayName(context: Context, uri: Uri): String? =
    runCatching {
        // Queries one column. A thrown error, a null cursor or an empty cursor all give null, so
        // the fallbacks above apply.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull()
