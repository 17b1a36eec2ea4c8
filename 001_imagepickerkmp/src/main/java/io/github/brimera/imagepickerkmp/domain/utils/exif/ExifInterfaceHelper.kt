package io.github.brimera.imagepickerkmp.domain.utils.exif

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface

/**
 *  Helper class for creating ExifInterface instances from URIs
 * 
 * Provides utility method to safely create ExifInterface from content URIs.
 */
internal object ExifInterfaceHelper {
    /**
     * Creates an ExifInterface from a URI
     * 
     * @param context Android context
     * @param uri Content URI of the image file
     * @return ExifInterface instance or null if creation fails
     */
    fun createFromUri(context: Context, uri: Uri): ExifInterface? {
        return try {
            // A null stream from the resolver goes to the run branch, so the caller gets null
            // rather than an exception.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                ExifInterface(inputStream)
            } ?: run {
                println(" Failed to open InputStream for URI: $uri")
                null
            }
        } catch (e: Exception) {
            // Any failure while opening or parsing also yields null, so callers cannot tell a
            // missing file from unreadable EXIF data.
            println(" Failed to create ExifInterface: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
