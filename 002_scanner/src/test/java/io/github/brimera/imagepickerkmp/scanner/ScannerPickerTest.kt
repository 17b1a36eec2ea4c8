/*
 * Runs the scanner picker under Robolectric. A holder from rememberScannerPicker is launched
 * inside a Compose test activity, and the permission and camera answers are simulated. The tests
 * check which ScannerPickerState the session ends in and that activeMode is back to None. One
 * camera case leaves CameraX with no camera, which ends in a camera error. Another installs
 * FakeCamera with fake image reader, capture session and surface shadows, so a QR code reaches the
 * decoder. The last test skips the UI and calls the holder's methods directly.
 */
package io.github.brimera.imagepickerkmp.scanner

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.TestImages
import io.github.brimera.imagepickerkmp.answerPermission
import io.github.brimera.imagepickerkmp.fakecamera.FakeCamera
import io.github.brimera.imagepickerkmp.fakecamera.FakeCaptureSessionShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeImageReaderShadow
import io.github.brimera.imagepickerkmp.fakecamera.FakeSurfaceViewShadow
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerError
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerState
import io.github.brimera.imagepickerkmp.scanner.domain.model.BarcodeFormat
import io.github.brimera.imagepickerkmp.scanner.domain.model.ScannerResult
import io.github.brimera.imagepickerkmp.scanner.domain.parseBarcodeFormat
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerAdvancedConfig
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerCameraConfig
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerPickerConfig
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerPickerMode
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerPickerStateHolder
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerUiExtensions
import io.github.brimera.imagepickerkmp.scanner.picker.rememberScannerPicker
import io.github.brimera.imagepickerkmp.scanner.ui.ScannerCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class ScannerPickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var holder: ScannerPickerStateHolder
    /**
     * Captured when the test is built, so restoreLocale can put back the default locale that the
     * French test replaces.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun restoreLocale() {
        Locale.setDefault(deviceLocale)
        I18nKonfig.setLocale("en")
    }

    /**
     * setContent runs first so holder is assigned. launchScanner then runs on the idle UI thread,
     * and waitForIdle lets the resulting permission step or camera screen compose before the test
     * goes on.
     */
    private fun launch() {
        rule.setContent { holder = rememberScannerPicker() }
        rule.runOnIdle { holder.launchScanner() }
        rule.waitForIdle()
    }

    @Test
    fun withTheCameraGrantedAFailingCameraEndsInACameraError() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        launch()

        // No camera here: CameraX's refusal ends the session.
        repeat(100) { if (holder.state == ScannerPickerState.Loading) { Thread.sleep(50); rule.waitForIdle() } }
        // The loop above polls for up to 100 × 50 ms until the state leaves Loading. The cast
        // fails the test if the session ended in anything but Error.
        val error = (holder.state as ScannerPickerState.Error).error
        assertTrue(error is ScannerPickerError.CameraError && error.message.contains("No available camera"))
        assertEquals(ScannerPickerMode.None, holder.activeMode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [FakeImageReaderShadow::class, FakeCaptureSessionShadow::class, FakeSurfaceViewShadow::class])
    fun aQrCodeThatTheCameraSeesEndsInSuccess() {
        // The encoder's black modules are painted into a 300×300 PNG, and FakeCamera serves that
        // image as the camera's frames.
        val matrix = com.google.zxing.qrcode.QRCodeWriter().encode("https://example.org/item/42", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300)
        FakeCamera.install(rule.activity, TestImages.png(300, 300) { x, y -> if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE })
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        try {
            launch()
            // This polls for up to 200 × 50 ms before the state is read.
            repeat(200) { if (holder.state == ScannerPickerState.Loading) { Thread.sleep(50); rule.waitForIdle() } }
        } finally {
            FakeCamera.shutdown()
        }

        val result = (holder.state as ScannerPickerState.Success).result
        assertEquals("https://example.org/item/42" to BarcodeFormat.QR_CODE, result.code to result.barcodeFormat)
    }

    @Test
    fun backingOutOfTheDialogCancels() {
        launch()
        // No permission is granted in this test, so back dismisses the scanner's dialog. The
        // session then ends as Cancelled, not as an error.
        Espresso.pressBack()
        rule.waitForIdle()

        assertEquals(ScannerPickerState.Cancelled, holder.state)
        assertEquals(ScannerPickerMode.None, holder.activeMode)
    }

    @Test
    fun theCameraScreenShowsItsTopBarAndBatchControls() {
        var closed = false
        var done = false
        var failure: String? = null
        rule.setContent {
            // ScannerCamera is composed on its own, without a holder. batchCount = 2 is the number
            // the batch counter must show.
            ScannerCamera(
                camera = ScannerCameraConfig(ScannerAdvancedConfig(batchMode = true)),
                uiExtensions = ScannerUiExtensions(),
                onScannedResult = { _, _ -> },
                onBatchComplete = { done = true },
                onError = { failure = it },
                onPermissionDenied = {},
                onBack = { closed = true },
                batchCount = 2
            )
        }
        rule.onNodeWithContentDescription("Flash").performClick()
        rule.onNodeWithText("Scanned: 2").assertExists()
        rule.onNodeWithText("DONE").performClick()
        rule.onNodeWithContentDescription("Close").performClick()
        // There is no camera here, so CameraX's failure reaches onError. This polls up to 100 × 50
        // ms for that message.
        repeat(100) { if (failure == null) { Thread.sleep(50); rule.waitForIdle() } }

        assertTrue(done && closed)
        assertTrue(failure!!.contains("No available camera"))
    }

    @Test
    fun aDeniedCameraShowsTheTranslatedSheetAndItsCancelIsAPermissionError() {
        // No ScannerPermissionsConfig texts are given, so the sheet's French strings must come
        // from this default locale.
        Locale.setDefault(Locale.FRENCH)
        launch()
        // Denying the system request brings up the translated sheet. Its "Annuler" button then
        // ends the session as PermissionDenied.
        answerPermission(rule.activity, granted = false)
        rule.onNodeWithText("Autorisation de la caméra requise").assertExists()
        rule.onNodeWithText("Accorder l'autorisation").assertExists()
        rule.onNodeWithText("Annuler").performClick()
        rule.waitForIdle()

        assertTrue((holder.state as ScannerPickerState.Error).error is ScannerPickerError.PermissionDenied)
        assertEquals(ScannerPickerMode.None, holder.activeMode)
    }

    @Test
    fun aSingleScanOrAFinishedBatchEndsTheSession() {
        // The holder is built directly, outside Compose. Calling notifySuccess after launchScanner
        // ends a single-scan session.
        val single = ScannerPickerStateHolder(ScannerPickerConfig.default())
        single.launchScanner()
        // "qr-code" is uppercased and its hyphen becomes an underscore, giving QR_CODE.
        val scan = ScannerResult("https://example.org", parseBarcodeFormat("qr-code"), 1L)
        single.notifySuccess(scan)
        assertEquals(ScannerPickerState.Success(scan), single.state)
        assertEquals(BarcodeFormat.QR_CODE, scan.barcodeFormat)
        assertEquals(ScannerPickerMode.None, single.activeMode)

        val batch = ScannerPickerStateHolder(ScannerPickerConfig.default())
        batch.launchScanner()
        // A null type name parses to UNKNOWN.
        val codes = listOf(ScannerResult("1", parseBarcodeFormat("EAN_13"), 2L), ScannerResult("2", parseBarcodeFormat(null), 3L))
        codes.forEach(batch::addScannedCode)
        // Adding codes leaves the camera mode open; the mode goes back to None only after
        // notifyBatchSuccess below.
        assertTrue(batch.activeMode is ScannerPickerMode.Camera)
        batch.notifyBatchSuccess(batch.scannedCodes)
        assertEquals(ScannerPickerState.BatchSuccess(codes), batch.state)
        assertEquals(listOf(BarcodeFormat.EAN_13, BarcodeFormat.UNKNOWN), codes.map { it.barcodeFormat })
        assertEquals(ScannerPickerMode.None, batch.activeMode)
    }
}
