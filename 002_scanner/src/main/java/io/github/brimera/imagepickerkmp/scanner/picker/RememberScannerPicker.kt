/*
 * Creates and remembers a scanner picker state holder and, while its active mode is Camera, shows
 * a full-screen dialog that requests camera permission and then runs the scanner camera. Each
 * scanned code becomes a ScannerResult with a parsed format and a timestamp, and is either added
 * to the batch or reported at once as a single success. Dismiss and error callbacks act only while
 * the holder is still in the mode they were built for, so late calls from an ended session do
 * nothing.
 */
package io.github.brimera.imagepickerkmp.scanner.picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import io.github.brimera.imagepickerkmp.core.language.languageDevice
import io.github.brimera.imagepickerkmp.scanner.I18nKonfig
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerPickerError
import io.github.brimera.imagepickerkmp.scanner.domain.model.ScannerResult
import io.github.brimera.imagepickerkmp.scanner.domain.parseBarcodeFormat
import io.github.brimera.imagepickerkmp.scanner.ui.RequestScannerCameraPermission
import io.github.brimera.imagepickerkmp.scanner.ui.ScannerCamera
import io.github.brimera.imagepickerkmp.scanner.utils.getCurrentTimeMillis

@Composable
public fun rememberScannerPicker(
    config: ScannerPickerConfig = ScannerPickerConfig.default()
): ScannerPickerStateHolder {
    // Runs on every recomposition, not only the first.
    I18nKonfig.setLocale(languageDevice)
    val holder = remember { ScannerPickerStateHolder(config) }
    // The scan callback below is remembered once, so it reads the holder and config through these
    // wrappers to get the latest values, not those captured at first composition.
    val currentHolderState = rememberUpdatedState(newValue = holder)
    val currentConfigState = rememberUpdatedState(newValue = config)

    // Remembered without keys, so turning batchMode on or off later changes how the next scan is
    // handled without rebuilding this lambda.
    val onScannerResult = remember {
        { rawCode: String, typeName: String? ->
            val result = ScannerResult(
                code = rawCode,
                barcodeFormat = parseBarcodeFormat(typeName),
                timestampMillis = getCurrentTimeMillis()
            )
            // In batch mode codes pile up until onBatchComplete reports them, while otherwise each
            // scan is reported by itself.
            if (currentConfigState.value.camera.advanced.batchMode) {
                currentHolderState.value.addScannedCode(result)
            } else {
                currentHolderState.value.notifySuccess(result)
            }
        }
    }

    when (val mode = holder.activeMode) {
        is ScannerPickerMode.None -> {}
        is ScannerPickerMode.Camera -> {
            // Keyed on mode, so a new Camera request gets fresh callbacks, and the equality check
            // drops calls such as a back press that arrive after the holder has left this mode.
            val finishDismiss = remember(mode) {
                {
                    if (holder.activeMode == mode) {
                        holder.notifyDismiss()
                        mode.onDismiss?.invoke()
                    }
                }
            }

            val finishError = remember(mode) {
                { exception: Exception ->
                    if (holder.activeMode == mode) {
                        // Exceptions that are not already ScannerPickerError are wrapped in
                        // Unknown for the holder, while the caller's onError still gets the
                        // original exception.
                        val pickerException = exception as? ScannerPickerError 
                            ?: ScannerPickerError.Unknown(exception)
                        holder.notifyError(pickerException)
                        mode.onError?.invoke(exception)
                    }
                }
            }

            // Clicks outside do not close the dialog, so it ends only through back press, onBack
            // or an error, and platform width is off so the camera can fill the screen.
            Dialog(
                onDismissRequest = finishDismiss,
                properties = DialogProperties(
                    dismissOnBackPress = true,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false
                )
            ) {
                // Starts false when the dialog content enters composition, so the camera stays out
                // of composition until the permission result reports granted.
                var permissionGranted by remember { mutableStateOf(false) }

                RequestScannerCameraPermission(
                    permissions = config.permissions,
                    onPermissionDenied = remember(finishError) {
                        { finishError(ScannerPickerError.PermissionDenied()) }
                    },
                    onPermissionResult = remember {
                        { granted -> permissionGranted = granted }
                    },
                    null
                )

                if (permissionGranted) {
                    val onBatchComplete = remember(currentHolderState) {
                        {
                            // Read when the batch is completed, so it holds every code added up to
                            // that moment.
                            val results = currentHolderState.value.scannedCodes
                            currentHolderState.value.notifyBatchSuccess(results)
                        }
                    }

                    ScannerCamera(
                        camera = currentConfigState.value.camera,
                        uiExtensions = currentConfigState.value.uiExtensions,
                        onScannedResult = onScannerResult,
                        onBatchComplete = onBatchComplete,
                        onError = remember(finishError) {
                            { errorMessage -> 
                                finishError(ScannerPickerError.CameraError(errorMessage))
                            }
                        },
                        onPermissionDenied = remember(finishError) {
                            { finishError(ScannerPickerError.PermissionDenied()) }
                        },
                        onBack = finishDismiss,
                        batchCount = currentHolderState.value.scannedCodes.size
                    )
                }
            }
        }
    }
    // The same remembered instance comes back on every recomposition.
    return holder
}
