// Stand-in for the camera device, for Robolectric runs and tests only (not part of the library):
// a back camera whose sensor sees one picture file, so that CameraX, unchanged, binds and delivers.
package io.github.brimera.imagepickerkmp.fakecamera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.Surface
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.WeakHashMap
import javax.imageio.ImageIO

/**
 * A back camera for Robolectric whose sensor sees one picture (a PNG): registered with the
 * CameraManager shadow, its frames made by [FakeCaptureSessionShadow] into the readers of
 * [FakeImageReaderShadow], its preview surface handed out by [FakeSurfaceViewShadow].
 */
object FakeCamera {
    const val ID = "0"
    private const val HAL_PIXEL_FORMAT_BLOB = 0x21

    @Volatile private var picture: BufferedImage? = null
    private val readers = Collections.synchronizedMap(WeakHashMap<Surface, FakeImageReaderShadow>())
    private val rendered = Collections.synchronizedMap(HashMap<Triple<Int, Int, Int>, ByteArray>())

    /** Frames the sensor has produced since [install]: more than 0 once a session streams. */
    val sensorFrames = java.util.concurrent.atomic.AtomicLong()

    /**
     * Adds the camera; its JPEG size is the picture's size. A CameraX instance left by an earlier
     * test (which saw no camera) is shut down first, so that the next getInstance finds this one.
     * Call on the test (main) thread.
     */
    fun install(context: Context, png: ByteArray) {
        shutdown()
        val image = checkNotNull(ImageIO.read(ByteArrayInputStream(png))) { "not an image" }
        picture = image
        rendered.clear()
        sensorFrames.set(0)
        val manager = context.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera(ID, characteristics(Size(image.width, image.height)))
    }

    /** Shuts CameraX down and waits for it, so that the next test starts a CameraX of its own. */
    fun shutdown() {
        val shutdown = ProcessCameraProvider.shutdown()
        val end = System.currentTimeMillis() + 10_000
        while (!shutdown.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun characteristics(photo: Size): CameraCharacteristics {
        val streams = listOf(Size(320, 240), Size(640, 480), Size(1280, 720))
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            streams.forEach { addOutputSize(ImageFormat.PRIVATE, it); addOutputSize(ImageFormat.YUV_420_888, it) }
            addOutputSize(HAL_PIXEL_FORMAT_BLOB, photo) // the map holds HAL formats: JPEG is BLOB
        }.build()
        val max = (streams + photo).maxBy { it.width * it.height }
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, max.width, max.height))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, max)
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(4.8f, 3.6f))
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.0f))
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
            CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON))
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(0, 0))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 1))
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0)
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
        return chars
    }

    internal fun register(surface: Surface, reader: FakeImageReaderShadow) { readers[surface] = reader }
    internal fun unregister(surface: Surface?) { if (surface != null) readers.remove(surface) }
    internal fun readerOf(surface: Surface): FakeImageReaderShadow? = readers[surface]

    /** The picture as a frame of [format] at width×height (fit in the middle, white around). */
    internal fun frame(format: Int, width: Int, height: Int): ByteArray = rendered.getOrPut(Triple(format, width, height)) {
        val source = checkNotNull(picture) { "FakeCamera.install was not called" }
        val frame = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val scale = minOf(width.toDouble() / source.width, height.toDouble() / source.height)
        val w = (source.width * scale).toInt()
        val h = (source.height * scale).toInt()
        frame.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, width, height)
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null)
            dispose()
        }
        when (format) {
            ImageFormat.JPEG -> ByteArrayOutputStream().also { ImageIO.write(frame, "jpg", it) }.toByteArray()
            ImageFormat.YUV_420_888 -> {
                // I420: Y plane, then U and V planes at half size, all with pixel stride 1
                val y = ByteArray(width * height)
                for (row in 0 until height) for (col in 0 until width) {
                    val rgb = frame.getRGB(col, row)
                    val r = rgb shr 16 and 0xff
                    val g = rgb shr 8 and 0xff
                    val b = rgb and 0xff
                    y[row * width + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).coerceIn(0, 255).toByte()
                }
                y + ByteArray(2 * ((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }
            }
            else -> ByteArray(0)
        }
    }
}
