/*
 * The camera screen for scanning. One remembered ScannerCaptureManager decodes frames and reports
 * codes, code size and errors back into this composable's state. In batch mode each scan pauses
 * the manager and shows a tap-to-continue hint. Touching the preview resumes both. The distance
 * hint comes from the share of the frame width the last code spanned. The manager is released when
 * the screen leaves composition.
 */
package io.github.brimera.imagepickerkmp.scanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.brimera.imagepickerkmp.scanner.I18nKonfig
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerCaptureManager
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerCameraConfig
import io.github.brimera.imagepickerkmp.scanner.picker.ScannerUiExtensions

/**
 * Thresholds on that share: below 0.2 is too far, above 0.8 is too close. For example, 0.5 shows
 * the optimal text.
 */
private const val TOO_FAR_SHARE = 0.2f
private const val TOO_CLOSE_SHARE = 0.8f

/**
 * The scanner's camera screen: the preview with a decoding ScannerCaptureManager, the top bar,
 * the distance hint and, in batch mode, the count, the done button and a pause after each scan
 * until the preview is touched.
 */
@Composable
internal fun ScannerCamera(
    camera: ScannerCameraConfig,
    uiExtensions: ScannerUiExtensions,
    onScannedResult: (String, String?) -> Unit,
    onBatchComplete: () -> Unit,
    onError: (String) -> Unit,
    onPermissionDenied: () -> Unit,
    onBack: () -> Unit,
    batchCount: Int
) {
    val batchMode = camera.advanced.batchMode
    // The manager and its callbacks are created once, so these keep its callbacks calling the
    // latest lambdas the caller passed.
    val currentOnScanned by rememberUpdatedState(onScannedResult)
    val currentOnError by rememberUpdatedState(onError)
    val currentOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    var torchOn by remember { mutableStateOf(false) }
    var paused by remember { mutableStateOf(false) }
    var codeShare by remember { mutableFloatStateOf(0f) }
    // lateinit lets the scan callback refer to the manager that owns it.
    val manager = remember {
        lateinit var created: ScannerCaptureManager
        created = ScannerCaptureManager(
            onCodeScanned = { text, format ->
                if (batchMode) {
                    // The manager's own flag stops decoding, and the Compose flag shows the hint;
                    // a touch on the preview clears both.
                    created.pause()
                    paused = true
                }
                currentOnScanned(text, format)
            },
            onCodeSize = { codeShare = it },
            onError = { e ->
                if (e is SecurityException) currentOnPermissionDenied() else currentOnError(e.message ?: e.toString())
            }
        )
        created
    }
    // Keyed on the remembered manager, so release runs once, when the screen leaves composition.
    DisposableEffect(manager) { onDispose { manager.release() } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlatformScannerCameraRenderer(
            onPreviewViewReady = manager::onPreviewViewReady,
            scanner = manager,
            modifier = Modifier,
            onUserInteraction = {
                if (paused) {
                    paused = false
                    manager.resume()
                }
            }
        )
        ScannerCameraTopBar(
            torchOn = torchOn,
            showTorchButton = uiExtensions.showTorchButton,
            onBack = onBack,
            onToggleTorch = {
                torchOn = !torchOn
                manager.setTorch(torchOn)
            },
            modifier = Modifier.align(Alignment.TopCenter)
        )
        Column(
            Modifier.align(Alignment.BottomCenter).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // codeShare stays 0 until a code's size is first reported, so the hint is hidden until
            // then. After that it shows the last reported value.
            if (uiExtensions.showDistanceHint && codeShare > 0f) {
                val hint = when {
                    codeShare < TOO_FAR_SHARE -> "${I18nKonfig.General.scanner_distance_warning}: ${I18nKonfig.General.scanner_too_far}"
                    codeShare > TOO_CLOSE_SHARE -> "${I18nKonfig.General.scanner_distance_warning}: ${I18nKonfig.General.scanner_too_close}"
                    else -> I18nKonfig.General.scanner_optimal
                }
                Text(hint, color = Color.White, textAlign = TextAlign.Center)
            }
            if (paused) {
                Text(I18nKonfig.General.scanner_pause_tap_to_continue_text, color = Color.White)
            }
            if (batchMode) {
                // The count comes from the caller, not from this screen's state.
                Text("${I18nKonfig.General.scanner_scanned}: $batchCount", color = Color.White)
                Button(onClick = onBatchComplete) { Text(I18nKonfig.General.scanner_done) }
            }
        }
    }
}
