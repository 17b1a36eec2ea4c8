/*
 * Implements the crop step on a decoded bitmap. The source file is decoded once, rotated in 90
 * degree steps, and shown scaled to fit the available space. The crop rectangle lives in the
 * pixels of that displayed box, so the gestures and the aspect buttons work in box pixels, and
 * crop maps back to bitmap pixels. move and resize keep the rectangle inside the box. Confirm
 * saves the cut as a new PNG file and passes it on as a PhotoResult without EXIF.
 */
package io.github.brimera.imagepickerkmp.presentation.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.domain.config.CropConfig
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.utils.applyCropAspectRatio
import io.github.brimera.imagepickerkmp.domain.utils.photoResultOf
import io.github.brimera.imagepickerkmp.presentation.resources.StringResource
import io.github.brimera.imagepickerkmp.presentation.resources.stringResource
import java.io.File
import java.net.URI
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Each label is shown on its own button and passed unchanged to applyCropAspectRatio, together
 * with the current rectangle and canvas size.
 */
private val aspectRatios = listOf("Free", "1:1", "4:3", "16:9", "9:16")
/**
 * The smallest width and height, in canvas pixels, that resize lets the rectangle shrink to.
 */
private const val MIN_CROP_SIZE = 40f
/**
 * A drag that starts closer than this many canvas pixels to the lower right corner resizes; a drag
 * that starts anywhere else moves the rectangle.
 */
private const val HANDLE_RADIUS = 48f

/**
 * Lets the user choose part of a photo: drag the rectangle to move it or its lower right corner
 * to resize it, pick an aspect ratio, rotate the image. Confirm writes the cropped image to a new
 * PNG file in the cache dir and calls onConfirmCrop with its PhotoResult.
 */
@Composable
fun ImageCropView(
    photoResult: PhotoResult,
    config: CropConfig,
    onConfirmCrop: (PhotoResult) -> Unit,
    onCancelCrop: () -> Unit
) {
    val context = LocalContext.current
    // Decoded from the file path of a file: URI, once per uri. The result is null when the file
    // cannot be decoded.
    val source = remember(photoResult.uri) { BitmapFactory.decodeFile(File(URI(photoResult.uri)).absolutePath) }
    if (source == null) {
        // A file that is no image: leave the crop once, not on every recomposition.
        LaunchedEffect(Unit) { onCancelCrop() }
        // The early return skips all the state and layout below, so only the effect is composed.
        return
    }
    // Always 0, 90, 180 or 270, because the rotate button adds 90 and wraps with modulo 360.
    var rotation by remember { mutableIntStateOf(0) }
    // Rebuilt only when source or rotation changes. A 90 or 270 turn swaps width and height, which
    // changes the fitted box size below.
    val bitmap = remember(source, rotation) { rotate(source, rotation) }
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // The rectangle in canvas pixels. It starts empty and is set to the whole box once the box is
    // measured.
    var cropRect by remember { mutableStateOf(Rect.Zero) }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            val density = LocalDensity.current
            // The fit factor is the smaller of the width and height ratios. Example: a 4000x3000
            // bitmap in 1000x1000 px gives min(0.25, 0.333) = 0.25, which makes a 1000x750 box.
            val scale = min(constraints.maxWidth.toFloat() / bitmap.width, constraints.maxHeight.toFloat() / bitmap.height)
            val width = with(density) { (bitmap.width * scale).toDp() }
            val height = with(density) { (bitmap.height * scale).toDp() }
            Box(
                Modifier.size(width, height).onSizeChanged {
                    canvasSize = Size(it.width.toFloat(), it.height.toFloat())
                    cropRect = Rect(Offset.Zero, canvasSize)
                }
            ) {
                Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize())
                Canvas(
                    Modifier.fillMaxSize().pointerInput(canvasSize) {
                        // Decided once at the start of each drag and kept for all of its moves, so
                        // a resize stays a resize after the finger leaves the corner.
                        var resizing = false
                        // onDragStart compares the touch point with the corner, where the handle
                        // circle is drawn. Each move is consumed and then applied with either
                        // resize or move.
                        detectDragGestures(
                            onDragStart = { start -> resizing = (start - cropRect.bottomRight).getDistance() < HANDLE_RADIUS },
                            onDrag = { change, drag ->
                                change.consume()
                                cropRect = if (resizing) resize(cropRect, drag, canvasSize) else move(cropRect, drag, canvasSize)
                            }
                        )
                    }
                ) {
                    // Dims the area outside the rectangle with four strips. Full-width bands sit
                    // above and below; the left and right pieces are only as tall as the
                    // rectangle, so no area is dimmed twice.
                    val dim = Color.Black.copy(alpha = 0.5f)
                    drawRect(dim, Offset.Zero, Size(size.width, cropRect.top))
                    drawRect(dim, Offset(0f, cropRect.bottom), Size(size.width, size.height - cropRect.bottom))
                    drawRect(dim, Offset(0f, cropRect.top), Size(cropRect.left, cropRect.height))
                    drawRect(dim, Offset(cropRect.right, cropRect.top), Size(size.width - cropRect.right, cropRect.height))
                    drawRect(Color.White, cropRect.topLeft, cropRect.size, style = Stroke(2.dp.toPx()))
                    // The thirds grid: i = 1 and 2 place two vertical and two horizontal lines.
                    // For example, x = left + width/3 and left + 2*width/3.
                    if (config.showGrid) {
                        for (i in 1..2) {
                            val x = cropRect.left + cropRect.width * i / 3
                            val y = cropRect.top + cropRect.height * i / 3
                            drawLine(Color.White.copy(alpha = 0.6f), Offset(x, cropRect.top), Offset(x, cropRect.bottom))
                            drawLine(Color.White.copy(alpha = 0.6f), Offset(cropRect.left, y), Offset(cropRect.right, y))
                        }
                    }
                    // This only draws an outline. Whether the saved image is cut to an oval
                    // depends on isCircleCrop, not on this flag.
                    if (config.showCircleMask) {
                        drawOval(Color.White, cropRect.topLeft, cropRect.size, style = Stroke(2.dp.toPx()))
                    }
                    // Marks the resize handle at the same corner that onDragStart measures
                    // against.
                    drawCircle(Color.White, 8.dp.toPx(), cropRect.bottomRight)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            aspectRatios.forEach { ratio ->
                TextButton(onClick = { cropRect = applyCropAspectRatio(cropRect, ratio, canvasSize) }) {
                    Text(ratio, color = Color.White)
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onCancelCrop) { Text(stringResource(StringResource.CANCEL_CROP), color = Color.White) }
            if (config.showRotate) {
                // Each press adds 90 and wraps 270 back to 0. remember above then builds a new
                // rotated bitmap from the unchanged source.
                IconButton(onClick = { rotation = (rotation + 90) % 360 }) {
                    Icon(Icons.Default.RotateRight, contentDescription = stringResource(StringResource.ROTATE_IMAGE), tint = Color.White)
                }
            }
            // Crops the rotated bitmap, so the saved pixels match what is on screen. PNG is
            // lossless and ignores the quality value. Bitmap.compress writes no EXIF, which is why
            // includeExif is false. The file name comes from the current millisecond time.
            Button(onClick = {
                val cropped = crop(bitmap, cropRect, canvasSize, config.isCircleCrop)
                val file = File(context.cacheDir, "CROP_${System.currentTimeMillis()}.png")
                file.outputStream().use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
                onConfirmCrop(photoResultOf(context, file, "image/png", includeExif = false))
            }) {
                Text(stringResource(StringResource.CONFIRM_CROP))
            }
        }
    }
}

/**
 * At 0 degrees the source itself is returned, with no new bitmap. Otherwise createBitmap applies
 * the rotation matrix and returns a new bitmap with the sides swapped for 90 and 270.
 */
private fun rotate(source: Bitmap, degrees: Int): Bitmap =
    if (degrees == 0) source
    else Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)

/**
 * The step is clamped rather than the result, so the rectangle keeps its size and stops at an
 * edge. Example: left 10 and right 900 in a 1000 px canvas allow dx from -10 to 100.
 */
private fun move(rect: Rect, drag: Offset, canvas: Size): Rect {
    val dx = drag.x.coerceIn(-rect.left, canvas.width - rect.right)
    val dy = drag.y.coerceIn(-rect.top, canvas.height - rect.bottom)
    return rect.translate(dx, dy)
}

/**
 * Only the lower right corner moves; the upper left stays fixed. Each new edge stays at least
 * MIN_CROP_SIZE from the fixed one and no further out than the canvas edge. Example: left 100
 * keeps right within 140 and the canvas width.
 */
private fun resize(rect: Rect, drag: Offset, canvas: Size): Rect = Rect(
    rect.left,
    rect.top,
    (rect.right + drag.x).coerceIn(rect.left + MIN_CROP_SIZE, canvas.width),
    (rect.bottom + drag.y).coerceIn(rect.top + MIN_CROP_SIZE, canvas.height)
)

/** The part of [bitmap] under [rect] (in the canvas's pixels), cut to a circle when asked. */
private fun crop(bitmap: Bitmap, rect: Rect, canvas: Size, circle: Boolean): Bitmap {
    // Bitmap pixels per canvas pixel, taken from the widths alone. The box keeps the bitmap's
    // aspect, so the same factor serves for heights. Example: 4000 px shown 1000 px wide gives 4,
    // so a rect left of 250 starts at pixel 1000.
    val scale = bitmap.width / canvas.width
    // After rounding, these clamps keep the cut inside the bitmap. The start is a real pixel, and
    // the width and height are at least 1 and never run past the bitmap's far edge.
    val left = (rect.left * scale).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (rect.top * scale).roundToInt().coerceIn(0, bitmap.height - 1)
    val width = (rect.width * scale).roundToInt().coerceIn(1, bitmap.width - left)
    val height = (rect.height * scale).roundToInt().coerceIn(1, bitmap.height - top)
    val cropped = Bitmap.createBitmap(bitmap, left, top, width, height)
    if (!circle) return cropped
    // The new ARGB_8888 bitmap starts transparent. The shader paints the cropped pixels only
    // inside the oval, which is an ellipse when the rectangle is not square, and leaves the
    // corners clear.
    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    Canvas(output).drawOval(0f, 0f, width.toFloat(), height.toFloat(), paint)
    return output
}
