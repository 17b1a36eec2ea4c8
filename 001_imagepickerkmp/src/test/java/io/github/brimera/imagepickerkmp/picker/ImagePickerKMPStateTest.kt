/*
 * Tests the state returned by rememberImagePickerKMP and the crop-config resolution. A gallery
 * pick must end in Success, and a backed-out picker must end in Dismissed; both return activeMode
 * to None. launchCamera must switch to the camera mode. ImagePickerConfigResolver must let a
 * per-call crop config override the global one. remembered sets the content once, captures the
 * state and waits for composition, so later calls act on a live state.
 */
package io.github.brimera.imagepickerkmp.picker

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.TestImages
import io.github.brimera.imagepickerkmp.answerPermission
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.CropConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerKMPStateTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Assigned during composition in remembered; lateinit because it only exists once content is
     * set.
     */
    private lateinit var state: ImagePickerKMPState

    private fun remembered(): ImagePickerKMPState {
        rule.setContent { state = rememberImagePickerKMP() }
        rule.waitForIdle()
        return state
    }

    @Test
    fun aGalleryPickEndsInTheStatesResult() {
        remembered().launchGallery()
        rule.waitForIdle()
        // A 40×30 all-red PNG served at a content uri answers the gallery request.
        TestImages.answerPicker(rule.activity, TestImages.register(rule.activity, "photo.png", TestImages.png(40, 30, Color.RED)))
        rule.waitForIdle()

        val photo = (state.result as ImagePickerResult.Success).photos.single()
        // The photo's size comes from the picked image: 40×30.
        assertEquals(40 to 30, photo.width to photo.height)
        assertEquals(PickerMode.None, state.activeMode)
    }

    @Test
    fun aBackedOutPickerLeavesTheResultDismissed() {
        remembered().launchGallery(allowMultiple = true)
        rule.waitForIdle()
        // Passing no uris answers with RESULT_CANCELED, which is how the picker reports a
        // back-out.
        TestImages.answerPicker(rule.activity)
        rule.waitForIdle()

        assertEquals(ImagePickerResult.Dismissed, state.result)
        assertEquals(PickerMode.None, state.activeMode)
    }

    @Test
    fun launchCameraShowsTheCameraScreen() {
        remembered().launchCamera()
        rule.waitForIdle()
        // CAMERA is not granted here: the camera screen starts with the permission request.
        answerPermission(rule.activity, granted = false)
        rule.onNodeWithText("Camera permission required").assertExists()
        // The mode stays Camera even after the permission is denied.
        assertTrue(state.activeMode is PickerMode.Camera)
    }

    @Test
    fun aCallsCropConfigWinsOverTheGlobalOne() {
        val global = ImagePickerKMPConfig(cropConfig = CropConfig(enabled = true, showGrid = false))
        val perCall = CameraCaptureConfig(cropConfig = CropConfig(enabled = true, isCircleCrop = true))
        // A per-call config that has a crop config keeps its own. A default CameraCaptureConfig
        // and a null config both take the global one.
        assertEquals(perCall.cropConfig, ImagePickerConfigResolver.applyGlobalDefaults(perCall, global).cropConfig)
        assertEquals(global.cropConfig, ImagePickerConfigResolver.applyGlobalDefaults(CameraCaptureConfig(), global).cropConfig)
        assertEquals(global.cropConfig, ImagePickerConfigResolver.applyGlobalDefaults(null, global).cropConfig)
    }
}
