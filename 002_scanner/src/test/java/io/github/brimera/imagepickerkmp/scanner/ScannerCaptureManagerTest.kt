/*
 * Feeds ScannerCaptureManager.decodeFrame synthetic luminance frames drawn with ZXing's encoder.
 * It checks which codes come back through onCodeScanned, and each report is stored in scanned as a
 * pair of text and format name.
 */
package io.github.brimera.imagepickerkmp.scanner

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.github.brimera.imagepickerkmp.scanner.capture.ScannerCaptureManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ScannerCaptureManagerTest {
    private val scanned = mutableListOf<Pair<String, String>>()
    private val manager = ScannerCaptureManager(onCodeScanned = { text, format -> scanned += text to format })

    /** A camera frame's luminance plane with [format]'s code for [text] drawn by ZXing's encoder. */
    private fun frame(text: String, format: BarcodeFormat, width: Int, height: Int): ByteArray {
        val matrix = MultiFormatWriter().encode(text, format, width, height)
        // Fills the frame row by row: index i is column i % width and row i / width. A set module
        // becomes black (0) and every other pixel white (255, which is -1 as a signed byte).
        return ByteArray(width * height) { i -> if (matrix[i % width, i / width]) 0 else 255.toByte() }
    }

    @Test
    fun eachCodeIsReportedOnceWithItsFormat() {
        val qr = frame("https://example.org/item/42", BarcodeFormat.QR_CODE, 240, 240)
        val ean = frame("5901234123457", BarcodeFormat.EAN_13, 320, 120)
        manager.decodeFrame(qr, 240, 240)
        // The same QR frame is decoded twice, but the expected list has it once, so a repeated
        // code must not be reported again.
        manager.decodeFrame(qr, 240, 240)
        manager.decodeFrame(ean, 320, 120)

        assertEquals(listOf("https://example.org/item/42" to "QR_CODE", "5901234123457" to "EAN_13"), scanned)
    }

    @Test
    fun aBlankFrameGivesNothing() {
        // An all-white frame holds no code, so decodeFrame returns false and the callback never
        // fires.
        assertFalse(manager.decodeFrame(ByteArray(200 * 200) { 255.toByte() }, 200, 200))
        assertEquals(emptyList<Pair<String, String>>(), scanned)
    }
}
