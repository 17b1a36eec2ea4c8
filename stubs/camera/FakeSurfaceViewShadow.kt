// Stand-in for the camera device, for Robolectric runs and tests only (not part of the library):
// a back camera whose sensor sees one picture file. See stubs/camera/FakeCamera.kt.
package io.github.brimera.imagepickerkmp.fakecamera

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A SurfaceView whose surface exists as soon as a size is asked for: setFixedSize answers, on the
 * main thread, with surfaceCreated and surfaceChanged at that size (what the display system does on a
 * device), so that PreviewView can hand CameraX a preview surface. Nothing is drawn on it.
 */
@Implements(SurfaceView::class)
class FakeSurfaceViewShadow : ShadowSurfaceView() {
    private val holder = Holder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    class Holder : SurfaceHolder {
        private val callbacks = CopyOnWriteArraySet<SurfaceHolder.Callback>()
        private val surface = FakeImageReaderShadow.ValidSurface()
        private val main = Handler(Looper.getMainLooper())
        private var created = false
        private var frame = Rect()

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
        override fun isCreating() = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {
            main.post {
                frame = Rect(0, 0, width, height)
                if (!created) {
                    created = true
                    callbacks.forEach { it.surfaceCreated(this) }
                }
                callbacks.forEach { it.surfaceChanged(this, PixelFormat.RGBA_8888, width, height) }
            }
        }
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame(): Rect = frame
        override fun getSurface(): Surface = surface
    }
}
