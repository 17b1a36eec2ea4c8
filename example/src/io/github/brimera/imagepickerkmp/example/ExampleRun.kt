package io.github.brimera.imagepickerkmp.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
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
 * each system picker request with example.image (or backs out without one). The stand-in camera
 * (stubs/camera) sees example.camera, when it is given. After each step it
 * prints the texts on the screen and writes a screenshot to example.out (target/example).
 * Run by example/run.sh; `mvn test` does not compile it.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FakeImageReaderShadow::class, FakeCaptureSessionShadow::class, FakeSurfaceViewShadow::class])
class ExampleRun {
    @get:Rule
    val rule = createAndroidComposeRule<ExampleActivity>()

    private val out = File(System.getProperty("example.out") ?: "target/example").apply { mkdirs() }
    private val image = System.getProperty("example.image")?.takeIf { it.isNotBlank() }?.let(::File)

    @Test
    fun run() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // example.camera: the picture that the stand-in back camera sees (none without it)
        System.getProperty("example.camera")?.takeIf { it.isNotBlank() }?.let { FakeCamera.install(rule.activity, File(it).readBytes()) }
        val buttons = System.getProperty("example.buttons").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        settle()
        report(0, "start")
        buttons.forEachIndexed { index, button ->
            rule.onNode(hasText(button) or hasContentDescription(button)).performClick()
            settle()
            report(index + 1, button)
        }
    }

    /** Lets the screen work (answering pickers) until its texts stay the same for 3 s, at most 60 s. */
    private fun settle() {
        var last = ""
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 60_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 3_000) {
            answerPicker()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            rule.waitForIdle()
            val now = texts().joinToString("\n")
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
    }

    private fun answerPicker() {
        val activity = rule.activity
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (image == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            return
        }
        val uri = Uri.parse("content://example.images/${image.name}")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }.filter { it.isNotBlank() }

    private fun report(step: Int, label: String) {
        println("== step $step: $label")
        texts().forEach { println("   $it") }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "step-$step.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: ${file.absolutePath}")
    }
}
