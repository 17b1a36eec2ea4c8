package io.github.brimera.imagepickerkmp

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** Real image files and picker answers for the tests. */
object TestImages {
    /** A PNG of [width]×[height], its left half [left] and right half [right]. */
    fun png(width: Int, height: Int, left: Int, right: Int = left): ByteArray = png(width, height) { x, _ -> if (x < width / 2) left else right }

    /** A PNG of [width]×[height] whose pixel at (x, y) is [color]. */
    fun png(width: Int, height: Int, color: (x: Int, y: Int) -> Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, color(x, y))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A PhotoResult of a PNG file in the cache dir. */
    fun photo(context: Context, width: Int, height: Int, left: Int, right: Int = left): PhotoResult {
        val file = File(context.cacheDir, "test_${System.nanoTime()}.png").apply { writeBytes(png(width, height, left, right)) }
        return PhotoResult(Uri.fromFile(file).toString(), width, height, file.name, file.length(), "image/png")
    }

    /** Serves [bytes] at a content uri, as a gallery app would. */
    fun register(context: Context, name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://media.test/$name")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        return uri
    }

    /** Answers the last picker request with [uris]; no uri backs out. */
    fun answerPicker(activity: Activity, vararg uris: Uri) {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker was started" }
        if (uris.isEmpty()) {
            shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            return
        }
        val data = Intent().setData(uris[0])
        if (uris.size > 1) {
            data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
    }
}

/** Answers the last runtime permission request. */
fun answerPermission(activity: Activity, granted: Boolean) {
    val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "no permission was requested" }
    val result = if (granted) android.content.pm.PackageManager.PERMISSION_GRANTED else android.content.pm.PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
}
