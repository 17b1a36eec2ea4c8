/*
 * Holds the scanner session state for a caller. launchScanner clears the collected codes, sets
 * Loading and opens a new Camera mode. During batch scanning the screen adds codes. Exactly one
 * notify call ends the session: it sets the final state and returns the mode to None. Every field
 * is Compose state, so any composable that reads it recomposes when it changes.
 */
package io.github.brimera.imagepickerkmp.scanner.picker

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerError
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerState
import io.github.brimera.imagepickerkmp.scanner.domain.model.ScannerResult

/** Which screen rememberScannerPicker shows. Each launch is its own Camera session. */
sealed class ScannerPickerMode {
    data object None : ScannerPickerMode()

    class Camera(
        val onDismiss: (() -> Unit)? = null,
        val onError: ((Exception) -> Unit)? = null
    ) : ScannerPickerMode()
}

/**
 * The scanner's state for a caller: launchScanner opens the camera dialog; each end (a scan, a
 * finished batch, a dismissal, an error) sets [state] and closes it.
 */
@Stable
class ScannerPickerStateHolder(val config: ScannerPickerConfig) {
    var activeMode: ScannerPickerMode by mutableStateOf(ScannerPickerMode.None)
        private set
    var state: ScannerPickerState by mutableStateOf(ScannerPickerState.Idle)
        private set
    var scannedCodes: List<ScannerResult> by mutableStateOf(emptyList())
        private set

    fun launchScanner(onDismiss: (() -> Unit)? = null, onError: ((Exception) -> Unit)? = null) {
        // Clearing on launch keeps codes from an earlier session out of this batch.
        scannedCodes = emptyList()
        state = ScannerPickerState.Loading
        // Camera is a plain class, so each launch creates a distinct instance even when the
        // callbacks are the same.
        activeMode = ScannerPickerMode.Camera(onDismiss, onError)
    }

    fun addScannedCode(result: ScannerResult) {
        scannedCodes = scannedCodes + result
    }

    fun notifySuccess(result: ScannerResult) = finish(ScannerPickerState.Success(result))

    fun notifyBatchSuccess(results: List<ScannerResult>) = finish(ScannerPickerState.BatchSuccess(results))

    fun notifyDismiss() = finish(ScannerPickerState.Cancelled)

    fun notifyError(error: ScannerPickerError) = finish(ScannerPickerState.Error(error))

    private fun finish(newState: ScannerPickerState) {
        // The final state is set before the mode closes. scannedCodes is left in place after the
        // session ends.
        state = newState
        activeMode = ScannerPickerMode.None
    }
}
