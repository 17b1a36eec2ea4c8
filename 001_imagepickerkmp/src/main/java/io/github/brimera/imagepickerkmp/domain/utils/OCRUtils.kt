package io.github.brimera.imagepickerkmp.domain.utils

/** Sizing of an OCR request from the file it sends. */
object OCRUtils {
    private const val MB = 1024 * 1024
    private const val PDF = "application/pdf"

    /** The type from the file's signature, else from the name's extension, else image/jpeg. */
    fun detectMimeType(bytes: ByteArray, fileName: String?): String {
        fun startsWith(vararg signature: Int) =
            bytes.size >= signature.size && signature.indices.all { bytes[it] == signature[it].toByte() }
        fun at(offset: Int, text: String) =
            bytes.size >= offset + text.length && text.indices.all { bytes[offset + it] == text[it].code.toByte() }
        return when {
            startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            at(0, "GIF8") -> "image/gif"
            at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
            at(0, "%PDF") -> PDF
            else -> when (fileName?.substringAfterLast('.', "")?.lowercase()) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "pdf" -> PDF
                else -> "image/jpeg"
            }
        }
    }

    /** 30 s (60 s for a PDF) plus 10 s for each started MB, at most 5 minutes. */
    fun calculateTimeout(size: Int, mimeType: String): Long {
        val base = if (mimeType == PDF) 60_000L else 30_000L
        return (base + 10_000L * ((size + MB - 1) / MB)).coerceAtMost(300_000L)
    }

    /** 2048 tokens (8000 for a PDF) plus 1024 for each started MB, at most 32000. */
    fun calculateMaxTokens(size: Int, mimeType: String): Int {
        val base = if (mimeType == PDF) 8000 else 2048
        return (base + 1024 * ((size + MB - 1) / MB)).coerceAtMost(32_000)
    }
}
