/*
 * Possible states of a scanner picker: idle, loading, or one outcome, which is a single result, a
 * list of results, a wrapped error, or cancellation.
 */
package io.github.brimera.imagepickerkmp.scanner.capture

import io.github.brimera.imagepickerkmp.scanner.domain.model.ScannerResult

sealed interface ScannerPickerState {
    data object Idle : ScannerPickerState

    data object Loading : ScannerPickerState

    data class Success(
        val result: ScannerResult,
    ) : ScannerPickerState

    /**
     * Carries a list where Success carries one result.
     */
    data class BatchSuccess(
        val results: List<ScannerResult>,
    ) : ScannerPickerState

    data class Error(
        val error: ScannerPickerError,
    ) : ScannerPickerState

    data object Cancelled : ScannerPickerState
}
