/*
 * Robolectric UI tests for the camera flow and the screens that follow a capture.
 * ImagePickerLauncher is checked for a non-activity context, the two-step permission denial that
 * ends in app settings, the preview with no camera, and a full capture through FakeCamera and its
 * shadows. ImageConfirmationView is checked in portrait and landscape, and ImageCropView for a 1:1
 * crop, rotation and cancel. The shared config records onError and onDismiss in fields. Tests
 * check those fields right after waitForIdle, or poll them while idling the main looper when the
 * result arrives later.
 */
package io.github.brimera.imagepickerkmp.presentation

import android.Manifest
import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.TestImages
import io.github.brimera.imagepickerkmp.answerPermission
import io.github.brimera.imagepickerkmp.domain.config.CropConfig
import io.github.brimera.imagepickerkmp.domain.config.ImagePickerConfig
import io.github.brimera.imagepickerkmp.domain.extensions.loadBytes
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.domain.config.UiConfig
import io.github.brimera.imagepickerkmp.fakecamera.FakeCamera
import io.github.brimera.imagepickerkmp.fakecamera.FakeCaptureSessionShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeImageReaderShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeSurfaceViewShadow
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImageConfirmationView
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImageCropView
import io.github.brimera.imagepickerkmp.presentation.ui.components.ImagePickerLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCaptureTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private var error: Exception? = null
    private var dismissed = false
    /**
     * onPhotoCaptured is a no-op here; the capture test copies the config with its own callback.
     */
    private val config = ImagePickerConfig(onPhotoCaptured = {}, onError = { error = it }, onDismiss = { dismissed = true })

    @Test
    fun aContextThatIsNoActivityIsAnError() {
        rule.setContent {
            // Providing the Application as LocalContext gives the launcher a context that is not
            // an activity.
            CompositionLocalProvider(LocalContext provides ApplicationProvider.getApplicationContext<Application>()) {
                ImagePickerLauncher(config)
            }
        }
        rule.waitForIdle()
        assertTrue(error!!.message!!.startsWith("Invalid context"))
    }

    @Test
    fun cameraDeniedTwiceLeadsToTheSettingsAndDismisses() {
        rule.setContent { ImagePickerLauncher(config) }
        rule.waitForIdle()
        // The first denial leads to the rationale screen. After "Grant permission" asks again, a
        // second denial leads to the denied screen with the settings button.
        answerPermission(rule.activity, granted = false)
        rule.onNodeWithText("Camera permission required").assertIsDisplayed()
        rule.onNodeWithText("Grant permission").performClick()
        answerPermission(rule.activity, granted = false)
        rule.onNodeWithText("Camera permission denied").assertIsDisplayed()
        rule.onNodeWithText("Open settings").performClick()
        rule.waitForIdle()

        // "Open settings" both starts the app-details settings screen and dismisses the launcher.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        assertTrue(dismissed)
    }

    @Test
    fun withTheCameraGrantedThePreviewShowsItsButtons() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent { ImagePickerLauncher(config) }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Take photo").assertIsDisplayed()
        rule.onNodeWithContentDescription("Select from gallery").assertIsDisplayed()
        // No camera here: CameraX's refusal reaches onError.
        repeat(50) { if (error == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(error!!.message!!.contains("No available camera"))
        // Close still dismisses after the camera error.
        rule.onNodeWithContentDescription("Close").performClick()
        assertTrue(dismissed)
    }

    /**
     * The fake shadows apply only to this test. FakeCamera is given a 400×300 PNG, red on the left
     * and blue on the right.
     */
    @Test
    @Config(shadows = [FakeImageReaderShadow::class, FakeCaptureSessionShadow::class, FakeSurfaceViewShadow::class])
    fun takePhotoDeliversWhatTheCameraSees() {
        FakeCamera.install(rule.activity, TestImages.png(400, 300, Color.RED, Color.BLUE))
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        var photo: PhotoResult? = null
        rule.setContent { ImagePickerLauncher(config.copy(onPhotoCaptured = { photo = it })) }
        try {
            // Waits up to 200 × 50 ms for FakeCamera to count a first sensor frame, so the shutter
            // is not pressed before frames flow.
            repeat(200) { if (FakeCamera.sensorFrames.get() == 0L) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
            rule.onNodeWithContentDescription("Take photo").performClick()
            // Then waits the same way until a photo or an error arrives.
            repeat(200) { if (photo == null && error == null) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        } finally {
            // Placed in finally so FakeCamera is shut down even when a wait or the click throws.
            FakeCamera.shutdown()
        }

        assertEquals(null, error)
        assertEquals(400 to 300, photo!!.width to photo!!.height)
        val bytes = photo!!.loadBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals("image/jpeg", photo!!.mimeType)
        // The capture is JPEG, so each side is checked with margins rather than exact values. x 50
        // lies in the red half of the 400-wide frame, and x 350 lies in the blue half.
        assertTrue(Color.red(bitmap.getPixel(50, 150)) > 240 && Color.blue(bitmap.getPixel(50, 150)) < 16)
        assertTrue(Color.blue(bitmap.getPixel(350, 150)) > 240 && Color.red(bitmap.getPixel(350, 150)) < 16)
    }

    /**
     * Set by ImageConfirmationView's accept and retry callbacks inside confirm.
     */
    private var accepted: PhotoResult? = null
    private var retried = false

    /**
     * Shows a 40×30 red photo and clicks Retry, then Accept. Accept must hand back the same
     * PhotoResult, and Retry must have fired.
     */
    private fun confirm(isHD: Boolean) {
        val photo = TestImages.photo(rule.activity, 40, 30, Color.RED)
        rule.setContent { ImageConfirmationView(photo, isHD, UiConfig(), { accepted = it }, { retried = true }) }
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Accept").performClick()
        assertEquals(photo, accepted)
        assertTrue(retried)
    }

    @Test
    fun portraitConfirmationPutsItsButtonsSideBySide() {
        confirm(isHD = true)
        rule.onNodeWithContentDescription("HD quality").assertIsDisplayed()
        val retry = rule.onNodeWithText("Retry").getUnclippedBoundsInRoot()
        val accept = rule.onNodeWithText("Accept").getUnclippedBoundsInRoot()
        // In portrait, Accept starts at or to the right of Retry's right edge, so the buttons sit
        // side by side.
        assertTrue(accept.left >= retry.right)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeConfirmationStacksItsButtons() {
        confirm(isHD = false)
        rule.onNodeWithContentDescription("SD quality").assertIsDisplayed()
        val retry = rule.onNodeWithText("Retry").getUnclippedBoundsInRoot()
        val accept = rule.onNodeWithText("Accept").getUnclippedBoundsInRoot()
        // In landscape, Accept starts at or below Retry's bottom edge, so the buttons are stacked.
        assertTrue(accept.top >= retry.bottom)
    }

    /**
     * Opens ImageCropView on the photo and clicks each label in order. It returns what the crop
     * callback delivered, or null if the callback never fired.
     */
    private fun crop(photo: PhotoResult, vararg clicks: String): PhotoResult? {
        var cropped: PhotoResult? = null
        rule.setContent { ImageCropView(photo, CropConfig(), { cropped = it }, { dismissed = true }) }
        // Each label may be a button's text or a node's content description; either one matches.
        clicks.forEach { rule.onNode(androidx.compose.ui.test.hasText(it).or(androidx.compose.ui.test.hasContentDescription(it))).performClick() }
        rule.waitForIdle()
        return cropped
    }

    @Test
    fun oneToOneCropGivesASquareOfTheSourcesPixels() {
        val cropped = crop(TestImages.photo(rule.activity, 40, 30, Color.RED, Color.BLUE), "1:1", "Crop")!!
        assertEquals(cropped.width, cropped.height)
        val bytes = cropped.loadBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(cropped.width to cropped.height, bitmap.width to bitmap.height)
        // Exact colours one pixel in from each side show that both halves of the source survive
        // the square crop: red on the left, blue on the right.
        assertEquals(Color.RED, bitmap.getPixel(1, bitmap.height / 2))
        assertEquals(Color.BLUE, bitmap.getPixel(bitmap.width - 2, bitmap.height / 2))
    }

    @Test
    fun rotatingSwapsWidthAndHeight() {
        val cropped = crop(TestImages.photo(rule.activity, 40, 30, Color.RED), "Rotate", "Crop")!!
        // Rotate swaps the sides, so 40×30 becomes 30×40.
        assertEquals(30 to 40, cropped.width to cropped.height)
    }

    @Test
    fun cancelLeavesTheCrop() {
        // Cancel delivers no crop result and calls the dismiss callback, which sets the shared
        // dismissed flag.
        assertEquals(null, crop(TestImages.photo(rule.activity, 40, 30, Color.RED), "Cancel"))
        assertTrue(dismissed)
    }
}
