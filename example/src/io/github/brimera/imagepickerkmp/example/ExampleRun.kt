package io.github.brimera.imagepickerkmp.example

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.fakecamera.FakeCamera
import io.github.brimera.imagepickerkmp.fakecamera.FakeCaptureSessionShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeImageReaderShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeSurfaceViewShadow
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts ExampleActivity under Robolectric (the host here) with CAMERA granted, presses the
 * buttons of example.buttons (comma-separated texts or content descriptions) in turn and answers
 * each system picker request with all the files of example.images (a path list; without one it
 * backs out). The stand-in camera (stubs/camera) sees example.camera, when it is given. After each
 * step it prints the texts on the screen and writes a screenshot of all the activity's windows to
 * example.out (target/example).
 * Run by example/run.sh; `mvn test` does not compile it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FakeImageReaderShadow::class, FakeCaptureSessionShadow::class, FakeSurfaceViewShadow::class])
class ExampleRun {
    @get:Rule
    val rule = createAndroidComposeRule<ExampleActivity>()

    private val out = File(System.getProperty("example.out") ?: "target/example").apply { mkdirs() }
    private val images = System.getProperty("example.images").orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }.map(::File)

    @Test
    fun run() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // example.camera: the picture that the stand-in back camera sees (none without it)
        System.getProperty("example.camera")?.takeIf { it.isNotBlank() }?.let { FakeCamera.install(rule.activity, File(it).readBytes()) }
        val buttons = System.getProperty("example.buttons").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        settle(0)
        report(0, "start")
        buttons.forEachIndexed { index, button ->
            rule.onNode(hasText(button) or hasContentDescription(button)).performClick()
            settle(index + 1)
            report(index + 1, button)
        }
    }

    /**
     * Lets the screen work (answering pickers) until its texts stay the same for 3 s, at most 60 s.
     * Each screen that it passes through on the way (such as a progress dialog) is reported as
     * step N.k.
     */
    private fun settle(step: Int) {
        var last = ""
        var passing: Pair<String, Bitmap>? = null
        var passed = 0
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 60_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 3_000) {
            answerPicker()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            rule.waitForIdle()
            val now = texts().joinToString("\n")
            if (now != last) {
                passing?.let { (texts, bitmap) -> write("$step.${++passed}", texts, bitmap) }
                passing = now to screenshot()
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
    }

    private fun answerPicker() {
        val activity = rule.activity
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (images.isEmpty()) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            return
        }
        // every file as ClipData (a multiple pick takes them all), the first also as data
        val uris = images.map { image ->
            Uri.parse("content://example.images/${image.name}").also { uri ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
            }
        }
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uris[0]).apply { clipData = clip })
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }.filter { it.isNotBlank() }

    private fun report(step: Int, label: String) = write("$step: $label", texts().joinToString("\n"), screenshot())

    private fun write(step: String, texts: String, bitmap: Bitmap) {
        println("== step $step")
        texts.lines().filter { it.isNotEmpty() }.forEach { println("   $it") }
        val file = File(out, "step-${step.substringBefore(':')}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.absolutePath}")
    }

    /** Every window of the activity (its own, then dialogs and sheets), in order, where it is on the screen. */
    private fun screenshot(): Bitmap {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.mapNotNull(windows::getRootView).filter { it.isAttachedToWindow }.forEach { root ->
            // placed by its gravity, as the window manager does, with the dim that it asks for behind it
            val params = root.layoutParams as WindowManager.LayoutParams
            val frame = Rect().also { Gravity.apply(params.gravity, root.width, root.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, it) }
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate(frame.left.toFloat(), frame.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
