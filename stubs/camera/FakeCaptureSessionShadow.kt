// Stand-in for the camera device, for Robolectric runs and tests only (not part of the library):
// a back camera whose sensor sees one picture file. See stubs/camera/FakeCamera.kt.
package io.github.brimera.imagepickerkmp.fakecamera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * The capture session of [FakeCamera]: a sensor thread that runs the one-shot requests first and
 * the repeating request otherwise, ~30 frames a second. Each frame goes to the ImageReaders among
 * the request's targets (other surfaces, such as the preview's, get nothing) and its capture
 * result (timestamp, the request, converged 3A) to the request's callback.
 */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class FakeCaptureSessionShadow {
    @field:RealObject
    private lateinit var session: CameraCaptureSessionImpl

    private class Job(val requests: List<CaptureRequest>, val callback: CameraCaptureSession.CaptureCallback?, val executor: Executor, val sequenceId: Int)

    private val pending = ConcurrentLinkedQueue<Job>()
    @Volatile private var repeating: Job? = null
    @Volatile private var closed = false
    private var sensor: ScheduledExecutorService? = null

    @Synchronized
    private fun start() {
        check(!closed) { "Session has been closed" }
        if (sensor != null) return
        sensor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "FakeCamera-sensor").apply { isDaemon = true } }
            .also { it.scheduleAtFixedRate(::tick, 0, 33, TimeUnit.MILLISECONDS) }
    }

    private fun submit(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, executor: Executor, repeat: Boolean): Int {
        val job = Job(requests, callback, executor, sequenceIds.incrementAndGet())
        if (repeat) repeating = job else pending.add(job)
        start()
        return job.sequenceId
    }

    private fun tick() {
        try {
            if (closed) return
            val oneShot = pending.poll()
            val job = oneShot ?: repeating ?: return
            FakeCamera.sensorFrames.incrementAndGet()
            job.requests.forEachIndexed { index, request ->
                val frameNumber = frameNumbers.incrementAndGet()
                val timestamp = System.nanoTime()
                // Only surfaces registered by a FakeImageReaderShadow receive the frame; any other
                // target, such as a preview surface, gets nothing, while a real session fills
                // every target surface of the request.
                request.targets.forEach { surface: Surface -> FakeCamera.readerOf(surface)?.deliver(timestamp) }
                val result = result(request, timestamp, frameNumber, job.sequenceId)
                val last = oneShot != null && index == job.requests.lastIndex
                job.executor.execute {
                    job.callback?.onCaptureStarted(session, request, timestamp, frameNumber)
                    job.callback?.onCaptureCompleted(session, request, result)
                    // onCaptureSequenceCompleted is sent only for one-shot bursts; a repeating job
                    // that is replaced, or dropped by close, never gets a completed or aborted
                    // sequence callback, unlike in a real session.
                    if (last) job.callback?.onCaptureSequenceCompleted(session, job.sequenceId, frameNumber)
                }
            }
        } catch (t: Throwable) {
            System.err.println("FakeCamera sensor: $t")
            t.printStackTrace()
        }
    }

    private fun result(request: CaptureRequest, timestamp: Long, frameNumber: Long, sequenceId: Int): TotalCaptureResult {
        val afMode = request.get(CaptureRequest.CONTROL_AF_MODE) ?: CameraMetadata.CONTROL_AF_MODE_OFF
        val afState = when {
            // An AF trigger locks focus in that same frame, and AE and AWB are reported converged
            // from the first frame, with no scanning or searching states in between as a device
            // reports.
            request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CameraMetadata.CONTROL_AF_TRIGGER_START -> CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
            afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE || afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CameraMetadata.CONTROL_AF_STATE_INACTIVE
        }
        val result = TotalCaptureResultBuilder.newBuilder()
            .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            .set(CaptureResult.CONTROL_AF_MODE, afMode)
            .set(CaptureResult.CONTROL_AF_STATE, afState)
            .set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE) ?: CameraMetadata.CONTROL_AE_MODE_ON)
            .set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE) ?: CameraMetadata.CONTROL_AWB_MODE_AUTO)
            .set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
            .set(CaptureResult.FLASH_MODE, request.get(CaptureRequest.FLASH_MODE) ?: CameraMetadata.FLASH_MODE_OFF)
            .set(CaptureResult.FLASH_STATE, CameraMetadata.FLASH_STATE_UNAVAILABLE)
            .set(CaptureResult.LENS_STATE, CameraMetadata.LENS_STATE_STATIONARY)
            .setSequenceId(sequenceId)
            .build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mFrameNumber", frameNumber)
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mCameraId", FakeCamera.ID)
        return result
    }

    @Implementation
    protected fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        submit(listOf(request), callback, executor, repeat = true)

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?): Int =
        submit(requests, callback, executor, repeat = false)

    @Implementation
    protected fun getDevice(): CameraDevice = ReflectionHelpers.getField(session, "mDeviceImpl")

    @Implementation
    protected fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
            repeating = null
            // One-shot requests not yet run are dropped with no callbacks, where a real session
            // finishes captures already submitted; onClosed then runs directly on the calling
            // thread.
            pending.clear()
            sensor?.shutdownNow()
        }
        val callback: CameraCaptureSession.StateCallback = ReflectionHelpers.getField(session, "mStateCallback")
        callback.onClosed(session)
    }

    companion object {
        private val sequenceIds = AtomicInteger()
        private val frameNumbers = AtomicLong()
    }
}
