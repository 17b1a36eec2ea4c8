/*
 * Robolectric tests that drive GalleryPickerLauncher inside a Compose activity rule and answer the
 * system picker through the TestImages helpers. The launch helper sets the content and sends the
 * three callbacks into the test's fields. Each test then answers the picker, waits for idle and
 * asserts on what was recorded. Native graphics mode lets BitmapFactory decode real PNG pixels,
 * which the byte and crop checks need.
 */
package io.github.brimera.imagepickerkmp.presentation

import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.TestImages
import io.github.brimera.imagepickerkmp.domain.extensions.loadBytes
import io.github.brimera.imagepickerkmp.domain.models.GalleryPhotoResult
import io.github.brimera.imagepickerkmp.domain.models.MimeType
import io.github.brimera.imagepickerkmp.presentation.ui.components.GalleryPickerLauncher
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.brimera.imagepickerkmp.domain.config.CameraCaptureConfig
import io.github.brimera.imagepickerkmp.domain.config.PermissionAndConfirmationConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryPickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * JUnit makes a new instance for each test, so these start as null or false; a value that is
     * still null or false means that callback never ran.
     */
    private var selected: List<GalleryPhotoResult>? = null
    private var dismissed = false
    private var error: Exception? = null

    /**
     * The defaults give a single pick of any image type with no crop, no camera config and no
     * EXIF, so each test overrides only the setting it checks.
     */
    private fun launch(
        allowMultiple: Boolean = false,
        mimeTypes: List<MimeType> = listOf(MimeType.IMAGE_ALL),
        cameraCaptureConfig: CameraCaptureConfig? = null,
        enableCrop: Boolean = false,
        selectionLimit: Long = 10,
        includeExif: Boolean = false
    ) {
        rule.setContent {
            GalleryPickerLauncher(
                onPhotosSelected = { selected = it },
                onError = { error = it },
                onDismiss = { dismissed = true },
                allowMultiple = allowMultiple,
                mimeTypes = mimeTypes,
                selectionLimit = selectionLimit,
                cameraCaptureConfig = cameraCaptureConfig,
                enableCrop = enableCrop,
                fileFilterDescription = null,
                includeExif = includeExif
            )
        }
        // Lets the first composition run, so the picker request has started before a test answers
        // it.
        rule.waitForIdle()
    }

    @Test
    fun pickedPngComesBackWithItsSizeTypeAndBytes() {
        launch(mimeTypes = listOf(MimeType.IMAGE_PNG), includeExif = true)
        val png = TestImages.png(40, 30, Color.RED)
        val uri = android.net.Uri.parse("content://media.test/photo.png")
        var openStreams = 0
        // The supplier builds a new stream on each open, so the content can be read more than
        // once; each open adds to the count and each close takes one away.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) {
            openStreams++
            object : java.io.ByteArrayInputStream(png) { override fun close() { openStreams-- } }
        }
        TestImages.answerPicker(rule.activity, uri)
        rule.waitForIdle()
        // The copy and the EXIF read each close the stream that they open.
        assertEquals(0, openStreams)

        // single() fails when the pick returns no results or more than one.
        val result = selected!!.single()
        assertEquals(40 to 30, result.width to result.height)
        assertEquals("image/png", result.mimeType)
        val bytes = result.loadBytes()
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(Color.RED, decoded.getPixel(5, 5))
        // The reported fileSize must equal the length of the bytes that loadBytes reads back.
        assertEquals(bytes.size.toLong(), result.fileSize)
    }

    @Test
    fun severalPicksComeBackTogetherUpToTheLimit() {
        // Three images are answered against a limit of 2, so only the first two come back, in the
        // order they were picked.
        launch(allowMultiple = true, selectionLimit = 2)
        val first = TestImages.register(rule.activity, "a.png", TestImages.png(40, 30, Color.RED))
        val second = TestImages.register(rule.activity, "b.png", TestImages.png(20, 10, Color.BLUE))
        val third = TestImages.register(rule.activity, "c.png", TestImages.png(10, 10, Color.GREEN))
        TestImages.answerPicker(rule.activity, first, second, third)
        rule.waitForIdle()

        assertEquals(listOf(40 to 30, 20 to 10), selected!!.map { it.width to it.height })
    }

    @Test
    fun backingOutOfThePickerDismisses() {
        launch()
        // Answering with no URI is a back-out: onDismiss fires and no selection is reported.
        TestImages.answerPicker(rule.activity)
        rule.waitForIdle()

        assertTrue(dismissed)
        assertEquals(null, selected)
    }

    @Test
    fun aFileThatCannotBeReadIsAnError() {
        launch()
        // No stream is registered for this URI, so reading it fails; only onError may fire.
        TestImages.answerPicker(rule.activity, android.net.Uri.parse("content://media.test/missing.png"))
        rule.waitForIdle()

        assertTrue(error != null && selected == null && !dismissed)
    }

    @Test
    fun thePickerIsFilteredByTheRequestedTypes() {
        val cases = listOf(
            listOf(MimeType.IMAGE_PNG, MimeType.IMAGE_JPEG) to "*/*",
            listOf(MimeType.APPLICATION_PDF) to "*/*",
            listOf(MimeType.IMAGE_PNG) to "image/png",
            emptyList<MimeType>() to "image/*"
        )
        val types = mutableStateOf(cases[0].first)
        rule.setContent {
            // key() recreates the launcher whenever the list changes, so each case launches its
            // own picker intent.
            key(types.value) {
                // The arguments are positional, in the same order as the named arguments in
                // launch.
                GalleryPickerLauncher({}, {}, null, false, types.value, 1, null, false, null, false)
            }
        }
        val launched = cases.map { (requested, _) ->
            types.value = requested
            rule.waitForIdle()
            // Reading nextStartedActivityForResult takes that intent off the queue, so each case
            // sees only its own launch.
            shadowOf(rule.activity).nextStartedActivityForResult.intent.type
        }
        assertEquals(cases.map { it.second }, launched)
    }

    @Test
    fun withCropThePickIsCroppedAndKeepsItsNameAndType() {
        launch(enableCrop = true)
        TestImages.answerPicker(rule.activity, TestImages.register(rule.activity, "photo.png", TestImages.png(40, 30, Color.RED)))
        // Chooses the 1:1 ratio and then crops, so the result must be square and narrower than the
        // 30 px short side.
        rule.onNodeWithText("1:1").performClick()
        rule.onNodeWithText("Crop").performClick()
        rule.waitForIdle()

        val result = selected!!.single()
        assertEquals("photo.png" to "image/png", result.fileName to result.mimeType)
        assertEquals(result.width, result.height)
        assertTrue(result.width < 30)
    }

    @Test
    fun aCustomConfirmationGetsThePickAndItsDismissReopensThePicker() {
        // The custom view receives the picked photo and a dismiss callback; its button only calls
        // dismiss, so nothing is selected.
        val custom = PermissionAndConfirmationConfig(customConfirmationView = { photo, _, dismiss ->
            Button(onClick = dismiss) { Text("Not this one: ${photo.width}x${photo.height}") }
        })
        launch(cameraCaptureConfig = CameraCaptureConfig(permissionAndConfirmationConfig = custom))
        TestImages.answerPicker(rule.activity, TestImages.register(rule.activity, "photo.png", TestImages.png(40, 30, Color.RED)))
        rule.onNodeWithText("Not this one: 40x30").performClick()
        rule.waitForIdle()

        assertEquals(null, selected)
        // Dismissing the confirmation reopens the picker; answering that picker with nothing then
        // dismisses.
        TestImages.answerPicker(rule.activity)
        rule.waitForIdle()
        assertTrue(dismissed)
    }

    @Test
    fun aContextThatIsNoActivityIsAnError() {
        rule.setContent {
            // Supplies the Application as LocalContext in place of the activity.
            CompositionLocalProvider(LocalContext provides ApplicationProvider.getApplicationContext<Application>()) {
                GalleryPickerLauncher({ selected = it }, { error = it }, null, false, emptyList(), 1, null, false, null, false)
            }
        }
        rule.waitForIdle()

        assertTrue(error!!.message!!.contains("Invalid context"))
        // Checks that no picker activity was started.
        assertEquals(null, shadowOf(rule.activity).nextStartedActivityForResult)
    }
}
