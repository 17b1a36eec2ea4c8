/*
 * Scanner capture failures as Exception subtypes; each message is passed in, defaults to localized
 * text, or comes from a wrapped throwable.
 */
package io.github.brimera.imagepickerkmp.scanner.capture

import io.github.brimera.imagepickerkmp.scanner.I18nKonfig

sealed class ScannerPickerError : Exception() {
    data class PermissionDenied(
        override val message: String = I18nKonfig.General.camera_permission_denied,
    ) : ScannerPickerError()

    data class CameraError(
        override val message: String,
    ) : ScannerPickerError()

    data class Unknown(
        val error: Throwable,
    ) : ScannerPickerError() {
        /**
         * Falls back to fixed text when the wrapped throwable's message is null.
         */
        override val message: String
            get() = error.message ?: "Unknown error"
    }
}
