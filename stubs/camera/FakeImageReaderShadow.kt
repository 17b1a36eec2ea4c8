// Stand-in for the camera device, for Robolectric runs and tests only (not part of the library):
// a back camera whose sensor sees one picture file. See stubs/camera/FakeCamera.kt.
package io.github.brimera.imagepickerkmp.fakecamera

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.Executor

/**
 * An ImageReader without native buffers: its surface is a plain valid Surface that
 * [FakeCaptureSessionShadow] recognises, and the frames it gets are [FakeImage]s with real planes.
 */
@Implements(ImageReader::class)
class FakeImageReaderShadow {
    @field:RealObject
    private lateinit var reader: ImageReader

    private val queue = ArrayDeque<FakeImage>()
    private val acquired = HashSet<FakeImage>()
    private var surface: Surface? = null
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var listenerExecutor: Executor? = null
    @Volatile private var closed = false

    /**
     * Allocates no native buffer queue; frames arrive only through deliver.
     */
    @Implementation
    protected fun nativeInit(weakSelf: Any?, width: Int, height: Int, maxImages: Int, usage: Long, hardwareBufferFormat: Int, dataSpace: Int) {
    }

    @Implementation
    protected fun nativeGetSurface(): Surface = ValidSurface().also {
        surface = it
        FakeCamera.register(it, this)
    }

    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        // With no handler and no looper on the calling thread, the listener runs on whatever
        // thread calls deliver, the sensor thread, where the real ImageReader throws
        // IllegalArgumentException.
        val h = handler ?: Looper.myLooper()?.let(::Handler)
        setOnImageAvailableListenerWithExecutor(listener, h?.let { Executor { r -> it.post(r) } } ?: Executor { it.run() })
    }

    @Implementation
    protected fun setOnImageAvailableListenerWithExecutor(listener: ImageReader.OnImageAvailableListener?, executor: Executor?) {
        synchronized(this) {
            this.listener = listener
            this.listenerExecutor = executor
        }
    }

    @Implementation
    protected fun acquireNextImage(): Image? = synchronized(this) {
        if (closed) return null // as the real reader: no buffer once closed
        queue.pollFirst()?.also { acquired += it }
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = synchronized(this) {
        if (closed) return null
        val latest = queue.pollLast() ?: return null
        queue.clear()
        acquired += latest
        latest
    }

    @Implementation
    protected fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            queue.clear()
            acquired.toList().forEach { it.close() }
            listener = null
        }
        FakeCamera.unregister(surface)
    }

    internal fun released(image: FakeImage) = synchronized(this) { acquired.remove(image) }

    /** A frame arrives from the camera: queued (as a BufferQueue would, dropping the oldest when full) and announced. */
    internal fun deliver(timestamp: Long) {
        val format = reader.imageFormat
        val width = reader.width
        val height = reader.height
        val bytes = FakeCamera.frame(format, width, height)
        val planes: Array<Image.Plane> = when (format) {
            ImageFormat.YUV_420_888 -> {
                val cw = (width + 1) / 2
                val ch = (height + 1) / 2
                arrayOf(
                    FakePlane(ByteBuffer.wrap(bytes, 0, width * height).slice(), width, 1),
                    FakePlane(ByteBuffer.wrap(bytes, width * height, cw * ch).slice(), cw, 1),
                    FakePlane(ByteBuffer.wrap(bytes, width * height + cw * ch, cw * ch).slice(), cw, 1),
                )
            }
            ImageFormat.JPEG -> arrayOf(FakePlane(ByteBuffer.wrap(bytes), 0, 0))
            else -> emptyArray()
        }
        val target: Pair<ImageReader.OnImageAvailableListener, Executor>
        synchronized(this) {
            if (closed) return
            while (queue.size + acquired.size >= reader.maxImages && queue.isNotEmpty()) queue.pollFirst()
            if (acquired.size >= reader.maxImages) return // the consumer holds every buffer: the frame is dropped
            queue.addLast(FakeImage(this, format, width, height, timestamp, planes))
            target = (listener ?: return) to (listenerExecutor ?: return)
        }
        target.second.execute { target.first.onImageAvailable(reader) }
    }

    /** A Surface that reports itself valid without a native window. */
    class ValidSurface : Surface() {
        override fun isValid(): Boolean = true
    }
}

class FakeImage internal constructor(
    private val owner: FakeImageReaderShadow,
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private val planes: Array<Image.Plane>,
) : Image() {
    init {
        mIsImageValid = true
    }

    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    /**
     * The planes, like the other getters, stay readable after close, where a real Image throws
     * IllegalStateException once closed.
     */
    override fun getPlanes(): Array<Image.Plane> = planes

    override fun close() {
        if (!mIsImageValid) return
        mIsImageValid = false
        owner.released(this)
    }
}

class FakePlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = pixelStride
    override fun getBuffer(): ByteBuffer = buffer
}
