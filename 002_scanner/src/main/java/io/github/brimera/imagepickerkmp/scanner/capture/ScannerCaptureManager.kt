/*
 * Drives ZXing decoding from a CameraX stream. onPreviewViewReady binds a preview and an analysis
 * use case through withCameraProvider. Frames then arrive on a single-thread executor in analyze,
 * which copies the luminance plane and passes it to decodeFrame. decodeFrame is public, so it also
 * accepts raw bytes without a camera. pause and resume toggle a flag that analyze checks on every
 * frame. release unbinds the camera and shuts down the executor.
 */
package io.github.brimera.imagepickerkmp.scanner.capture

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import io.github.brimera.imagepickerkmp.data.camera.withCameraProvider
import io.github.brimera.imagepickerkmp.scanner.PlatformScannerDependencies
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs the scanner camera: binds CameraX's preview and frame analysis to the screen and decodes
 * each frame's luminance plane with ZXing. Each code is reported once, as (text, format name),
 * with the share of the frame's width that it covers.
 */
class ScannerCaptureManager(
    private val onCodeScanned: (text: String, formatName: String) -> Unit,
    private val onCodeSize: (widthShare: Float) -> Unit = {},
    private val onError: (Exception) -> Unit = {}
) {
    // This one reader is reused for every frame, so the finally block in decodeFrame resets it
    // after each attempt.
    private val reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.TRY_HARDER to true)) }
    // Holds keys of the form "FORMAT:text". It is synchronized because decodeFrame is public and
    // can be called off the analysis thread.
    private val reported = mutableSetOf<String>()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var released = false

    // Volatile because pause and resume write it on the caller's thread while analyze reads it on
    // the executor thread.
    @Volatile
    var isPaused: Boolean = false
        private set

    fun onPreviewViewReady(dependencies: PlatformScannerDependencies) {
        withCameraProvider(dependencies.context, { released }, onError) { provider ->
            cameraProvider = provider
            val preview = Preview.Builder().build().also { it.surfaceProvider = dependencies.previewView.surfaceProvider }
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(executor, ::analyze) }
            // Unbinding first means a second preview view does not leave the earlier use cases
            // bound.
            provider.unbindAll()
            camera = provider.bindToLifecycle(dependencies.lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }
    }

    private fun analyze(image: ImageProxy) {
        // use() closes the ImageProxy on every path, including the paused early return; CameraX
        // does not deliver another frame until the current one is closed.
        image.use {
            if (isPaused) return
            val plane = it.planes[0]
            val buffer = plane.buffer
            val rowStride = plane.rowStride
            // The copy includes any row padding. Passing rowStride as dataWidth and the image
            // width separately crops it out: with width 1000 and rowStride 1024, 24 bytes per row
            // are skipped.
            val data = ByteArray(buffer.remaining()).also(buffer::get)
            decodeFrame(data, rowStride, it.height, it.width)
        }
    }

    /**
     * Decodes one frame's luminance bytes ([dataWidth] bytes a row, of which [width] are the
     * image); reports a code that was not reported before. Returns whether a code was found.
     */
    fun decodeFrame(luminance: ByteArray, dataWidth: Int, height: Int, width: Int = dataWidth): Boolean {
        val source = PlanarYUVLuminanceSource(luminance, dataWidth, height, 0, 0, width, height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: NotFoundException) {
            return false
        } catch (e: ReaderException) {
            return false
        } finally {
            reader.reset()
        }
        val xs = result.resultPoints.orEmpty().filterNotNull().map { it.x }
        // Worked example: result points at x 100 and 400 in a frame 1000 wide give 0.3. onCodeSize
        // fires on every decode, including repeats.
        if (xs.size >= 2) onCodeSize((xs.max() - xs.min()) / width)
        val key = "${result.barcodeFormat.name}:${result.text}"
        // A repeated code still returns true but is not reported a second time.
        val isNew = synchronized(reported) { reported.add(key) }
        if (isNew) onCodeScanned(result.text, result.barcodeFormat.name)
        return true
    }

    fun setTorch(enabled: Boolean) {
        // This does nothing until a camera is bound, and nothing after release.
        camera?.cameraControl?.enableTorch(enabled)
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun release() {
        released = true
        cameraProvider?.unbindAll()
        camera = null
        executor.shutdown()
    }
}
