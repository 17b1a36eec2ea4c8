package io.github.brimera.imagepickerkmp.scanner.domain.model

/** One scanned code: its text, its format and when it was read. */
data class ScannerResult(
    val code: String,
    val barcodeFormat: BarcodeFormat,
    val timestampMillis: Long
)

/** The code formats the scanner reads. */
enum class BarcodeFormat {
    QR_CODE, AZTEC, DATA_MATRIX, PDF_417, EAN_13, EAN_8, UPC_A, UPC_E,
    CODE_128, CODE_39, CODE_93, CODABAR, ITF, UNKNOWN
}
