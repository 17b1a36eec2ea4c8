/*
 * Drives ImagePickerLauncherOCR end to end under Robolectric with a LocalServer acting as a Custom
 * cloud OCR endpoint. The camera screen fails for lack of a camera, and the test then picks an
 * image through that screen's gallery button. The server holds each request on the answer latch so
 * the test can see the uploading and extracting states first. Once released, it replies with the
 * decoded image size, or with a 500 for paths under /down. The launcher's callbacks write into
 * completed, error and cancelled, and the test polls these with waitUntil.
 */
package io.github.brimera.imagepickerkmp.features.ocr

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.LocalServer
import io.github.brimera.imagepickerkmp.TestImages
import io.github.brimera.imagepickerkmp.data.providers.CloudOCRProvider
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.github.brimera.imagepickerkmp.domain.models.ScanMode
import io.github.brimera.imagepickerkmp.features.ocr.annotations.ExperimentalOCRApi
import io.github.brimera.imagepickerkmp.features.ocr.model.ImagePickerOCRConfig
import io.github.brimera.imagepickerkmp.features.ocr.presentation.ImagePickerLauncherOCR
import io.github.brimera.imagepickerkmp.features.ocr.utils.MissingAPIKeyException
import io.github.brimera.imagepickerkmp.multipartPart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalOCRApi::class)
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerLauncherOCRTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Written by the launcher callbacks and read by the test thread after polling.
     */
    private var completed: OCRResult? = null
    private var error: Exception? = null
    private var cancelled = false
    /**
     * A 40×30 PNG, red on the left half and blue on the right.
     */
    private val png = TestImages.png(40, 30, Color.RED, Color.BLUE)
    /**
     * A single count, so one countDown releases every request waiting in the server.
     */
    private val answer = CountDownLatch(1)
    /**
     * The file part as the server received it, compared byte for byte with png.
     */
    private var uploaded: ByteArray? = null

    // The stand-in endpoint reads the uploaded image and answers with what it sees, once the test
    // has seen the PROCESSING state.
    private val server = LocalServer { path, headers, body ->
        answer.await(10, TimeUnit.SECONDS)
        // The request must be multipart with a file part; getValue and !! fail inside the handler
        // otherwise.
        val file = multipartPart(body, headers.getValue("content-type"), "file")!!.also { uploaded = it }
        val image = BitmapFactory.decodeByteArray(file, 0, file.size)
        // The upload is decoded before the path check, so even the failing path requires a real
        // image. png yields "40x30 image".
        if (path.startsWith("/down")) 500 to "down" else 200 to """{"text": "${image.width}x${image.height} image"}"""
    }

    @After
    fun stop() = server.close()

    private fun launch(provider: CloudOCRProvider) {
        // Granting CAMERA up front takes the launcher straight to the camera screen instead of a
        // permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent {
            ImagePickerLauncherOCR(
                ImagePickerOCRConfig(
                    scanMode = ScanMode.Cloud(provider),
                    onOCRCompleted = { completed = it },
                    onError = { error = it },
                    onCancel = { cancelled = true },
                    extractionIndicators = listOf("Reading the receipt")
                )
            )
        }
    }

    /**
     * Polls up to 400 times, sleeping 20 ms and running 20 ms of the main looper each time, so it
     * waits at least about 8 s before failing. Idling the looper and Compose lets callbacks and
     * recomposition run between checks.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
        }
        throw AssertionError("timed out")
    }

    /**
     * True when any node shows this exact text. Unlike onNodeWithText, it does not fail on zero or
     * several matches.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun pickThroughTheCameraScreensGalleryButton() {
        // No camera here: CameraX refuses once, before the pick.
        waitUntil { error != null }
        // Cleared so that later error checks only see failures from after the pick.
        error = null
        rule.onNodeWithContentDescription("Select from gallery").performClick()
        rule.waitForIdle()
        // Serves png at a content uri and returns that uri as the gallery's answer.
        TestImages.answerPicker(rule.activity, TestImages.register(rule.activity, "receipt.png", png))
        rule.waitForIdle()
    }

    @Test
    fun aPickedImageIsReadByTheCustomEndpoint() {
        launch(CloudOCRProvider.Custom("Local OCR", server.url("/ocr/inference")))
        pickThroughTheCameraScreensGalleryButton()
        // The server is still held by the latch, so the upload state is on screen.
        assertTrue(shows("Uploading image..."))
        // Extraction shows the configured indicator text before the answer is released.
        waitUntil { shows("Extracting text...") && shows("Reading the receipt") }
        answer.countDown()
        waitUntil { completed != null }

        assertEquals("40x30 image", completed!!.fullText)
        // The endpoint received exactly the bytes of the picked file.
        assertArrayEquals(png, uploaded)
        assertEquals(null, error)
    }

    @Test
    fun aGeminiProviderWithoutAKeyIsAnErrorWithInstructions() {
        rule.setContent {
            // A Gemini provider with an empty key. The MissingAPIKeyException is expected as soon
            // as the content is composed, with no pick involved.
            ImagePickerLauncherOCR(ImagePickerOCRConfig(ScanMode.Cloud(CloudOCRProvider.Gemini("")), { completed = it }, { error = it }))
        }
        rule.waitForIdle()
        assertTrue(error is MissingAPIKeyException)
        assertTrue(error!!.message!!.contains("Instructions: Create a Gemini API key"))
    }

    @Test
    fun aFailingEndpointShowsTheErrorAndItsCloseCancels() {
        launch(CloudOCRProvider.Custom("Local OCR", server.url("/down/inference")))
        // Released before the pick, so the 500 comes back as soon as the upload arrives.
        answer.countDown()
        pickThroughTheCameraScreensGalleryButton()
        waitUntil { shows("Text extraction failed") }
        // The failure screen is expected to show the provider's status message.
        assertTrue(shows("DeepSeek OCR API failed with status: 500"))
        rule.onNodeWithText("Close").performClick()

        // Closing the error screen counts as a cancel and delivers no result.
        assertTrue(cancelled)
        assertEquals(null, completed)
    }
}
