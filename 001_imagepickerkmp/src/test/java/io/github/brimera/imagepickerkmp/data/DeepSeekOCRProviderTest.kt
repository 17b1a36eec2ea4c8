/*
 * Tests DeepSeekOCRProvider against a LocalServer whose request path picks the shape of the reply.
 * The checks cover which text each shape yields, how refusals map to exceptions and how
 * availability is probed. read builds a provider for one shape, sends the bytes "scan" and closes
 * the provider in every case. The server writes the uploaded file part back into its reply, so a
 * result containing "scan" shows the upload arrived intact.
 */
package io.github.brimera.imagepickerkmp.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.brimera.imagepickerkmp.LocalServer
import io.github.brimera.imagepickerkmp.data.providers.DeepSeekOCRProvider
import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException
import io.github.brimera.imagepickerkmp.domain.exceptions.InvalidAPIKeyException
import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.multipartPart
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeepSeekOCRProviderTest {
    // Each path asks for one reply shape; the text in it is computed from the uploaded file.
    private val server = LocalServer { path, headers, body ->
        val file = headers["content-type"]?.let { multipartPart(body, it, "file") }?.let { String(it) } ?: "none"
        // "none" stands out in the echoed text when no Authorization header was sent.
        val auth = headers["authorization"] ?: "none"
        // Removes the trailing /inference, so "/text/inference" selects "/text". A path without
        // /inference, such as "/health", is matched whole.
        when (path.substringBeforeLast("/inference")) {
            "/text" -> 200 to """{"text": "$file|$auth", "language": "en"}"""
            "/result" -> 200 to """{"result": {"content": "$file"}}"""
            "/data" -> 200 to """{"data": {"extracted_text": "$file"}}"""
            "/choices" -> 200 to """{"choices": [{"message": {"content": "$file"}}]}"""
            "/other" -> 200 to """{"pages": [{"line": "$file"}, {"line": "42"}, {"line": "page 2"}]}"""
            "/plain" -> 200 to "$file\n\nsecond line"
            "/health" -> 200 to "ok"
            "/denied" -> 403 to "no"
            "/busy" -> 429 to "later"
            "/slow" -> Thread.sleep(6000).let { 200 to """{"text": "$file"}""" }
            else -> 404 to "?"
        }
    }

    @After
    fun stop() = server.close()

    /**
     * finally closes the provider even when extractText throws, which the refusal test depends on.
     */
    private fun read(shape: String, key: String? = null) = runBlocking {
        val provider = DeepSeekOCRProvider(key, server.url("/$shape/inference"))
        try { provider.extractText("scan".toByteArray(), OCRRequestConfig()) } finally { provider.close() }
    }

    @Test
    fun eachReplyShapeGivesItsText() {
        val text = read("text", key = "k1")
        // The key is expected as a Bearer Authorization header, and the reply's language field is
        // kept.
        assertEquals("scan|Bearer k1" to "en", text.fullText to text.language)
        assertEquals("scan", read("result").fullText)
        assertEquals("scan", read("data").fullText)
        assertEquals("scan", read("choices").fullText)
        // The expected lines leave out the reply's "42" entry.
        assertEquals(listOf("scan", "page 2"), read("other").lines)
        val plain = read("plain")
        // Plain text is kept whole as fullText, while lines skip the blank line between the two
        // lines.
        assertEquals("scan\n\nsecond line" to listOf("scan", "second line"), plain.fullText to plain.lines)
    }

    @Test
    fun refusalsGiveTheirOwnExceptions() {
        // A 403 is expected as InvalidAPIKeyException.
        assertTrue(runCatching { read("denied") }.exceptionOrNull() is InvalidAPIKeyException)
        val busy = runCatching { read("busy") }.exceptionOrNull()
        // A 429 is expected as a general CloudOCRException, told apart by its "Rate limit" message
        // prefix.
        assertTrue(busy is CloudOCRException && busy.message!!.startsWith("Rate limit"))
        // A reply slower than the 5 s cap is a failure, not a late result.
        assertTrue(runCatching { read("slow") }.exceptionOrNull() is CloudOCRException)
    }

    @Test
    fun availabilityIsTheHealthPathsAnswer() = runBlocking {
        // Only an exact "/health" path gets a 200. Any other probe falls to the else branch and
        // gets a 404.
        assertTrue(DeepSeekOCRProvider(null, server.url("/inference")).isAvailable())
        assertFalse(DeepSeekOCRProvider(null, server.url("/gone/inference")).isAvailable())
    }
}
