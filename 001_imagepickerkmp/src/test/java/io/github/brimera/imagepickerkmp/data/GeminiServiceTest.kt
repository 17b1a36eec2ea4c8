/*
 * Tests GeminiService and CloudOCRAnalyzer with Ktor's MockEngine in place of the network. serve
 * installs a mock as KtorInstance.geminiClient; the mock parses each JSON request, records it in
 * requests and lets the test's handler answer. Handlers usually answer through reply, which wraps
 * text in Gemini's candidates envelope. The tests check how a reply becomes lines, language and
 * metadata, how many requests went out, and which exception or message each failure produces. Each
 * test calls serve before running the service, so the mock is in place first.
 */
package io.github.brimera.imagepickerkmp.data

import io.github.brimera.imagepickerkmp.data.integration.GeminiService
import io.github.brimera.imagepickerkmp.data.network.KtorInstance
import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException
import io.github.brimera.imagepickerkmp.domain.exceptions.InvalidAPIKeyException
import io.github.brimera.imagepickerkmp.domain.models.PhotoResult
import io.github.brimera.imagepickerkmp.features.ocr.data.analyzers.CloudOCRAnalyzer
import io.github.brimera.imagepickerkmp.features.ocr.utils.MissingAPIKeyException
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.io.IOException
import java.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.runner.RunWith

// Robolectric: Ktor looks at android.os.Build when it sees it on the class path.
@RunWith(AndroidJUnit4::class)
class GeminiServiceTest {
    /**
     * Every request body the mock received, in order. Tests count the entries to prove a retry
     * happened or that nothing was sent.
     */
    private val requests = mutableListOf<JsonObject>()

    /** Gemini's inline file part of a request: its MIME type and bytes. */
    private fun JsonObject.inlineData(): Pair<String, ByteArray> {
        // Walks contents[0].parts[0].inlineData. The !! operators make a request of any other
        // shape fail the test at once.
        val data = this["contents"]!!.jsonArray[0].jsonObject["parts"]!!.jsonArray[0].jsonObject["inlineData"]!!.jsonObject
        // The data field is base64, so decoding gives back the exact bytes the service sent.
        return data["mimeType"]!!.jsonPrimitive.content to Base64.getDecoder().decode(data["data"]!!.jsonPrimitive.content)
    }

    private fun serve(handler: suspend MockRequestHandleScope.(JsonObject) -> HttpResponseData) {
        // The request body is expected to be a TextContent holding JSON. Any other body type fails
        // the cast inside the mock.
        KtorInstance.geminiClient = HttpClient(MockEngine { request: HttpRequestData ->
            val body = Json.parseToJsonElement((request.body as TextContent).text).jsonObject
            // The body is recorded before the handler runs, so a handler sees its own request
            // already counted: one on the first call.
            requests += body
            handler(body)
        })
    }

    /** Gemini's reply envelope around the model's [text]. */
    private fun MockRequestHandleScope.reply(text: String): HttpResponseData {
        val envelope = buildJsonObject {
            put("candidates", buildJsonArray {
                add(buildJsonObject {
                    put("content", buildJsonObject {
                        put("parts", buildJsonArray { add(buildJsonObject { put("text", text) }) })
                    })
                })
            })
        }
        return respond(envelope.toString(), HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json"))
    }

    /**
     * Seven bytes, which matches the "7 bytes" check below; the analyzer test expects them to be
     * sent as image/png.
     */
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)

    @Test
    fun aStructuredReplyBecomesTextLinesLanguageAndMetadata() = runBlocking {
        serve { request ->
            val (mime, bytes) = request.inlineData()
            // The reply echoes the MIME type and byte count the service sent. It is wrapped in a
            // json code fence, the second text item has no type, and the barcode is a JSON number.
            reply(
                "```json\n{\"text_content\": [{\"text\": \"Type $mime\", \"type\": \"title\"}, {\"text\": \"${bytes.size} bytes\"}]," +
                    " \"emails\": [\"a@b.org\"], \"language\": \"en\", \"product_info\": {\"barcode\": 1234567890123}}\n```"
            )
        }
        val result = GeminiService("key").extractText(png, "image/png")

        // Every string of the reply is text, in the reply's order.
        assertEquals(listOf("Type image/png", "title", "7 bytes", "a@b.org", "en"), result.lines)
        assertEquals("en", result.language)
        assertEquals(listOf("a@b.org"), result.metadata["emails"])
        // A text item without a type is expected to come back with type "other".
        assertEquals(
            listOf(mapOf("text" to "Type image/png", "type" to "title"), mapOf("text" to "7 bytes", "type" to "other")),
            result.metadata["text_content"]
        )
        // The whole parsed reply is kept under gemini_structured_data. The numeric barcode
        // 1234567890123 comes back as the string "1234567890123".
        val structured = result.metadata["gemini_structured_data"] as Map<*, *>
        assertEquals("1234567890123", (structured["product_info"] as Map<*, *>)["barcode"])
    }

    @Test
    fun aGeneralTextReplyKeepsItsTextOnceAndBarcodeDigitsAsGiven() = runBlocking {
        // No fence this time, and the barcode is a string whose leading zero must survive.
        serve { reply("{\"extracted_text\": \"Hello\", \"product_info\": {\"barcode\": \"0123456789\"}}") }
        val result = GeminiService("key").extractText(png, "image/png")

        // "Hello" appears once, followed by the barcode digits exactly as given.
        assertEquals(listOf("Hello", "0123456789"), result.lines)
        val structured = result.metadata["gemini_structured_data"] as Map<*, *>
        assertEquals("0123456789", (structured["product_info"] as Map<*, *>)["barcode"])
    }

    @Test
    fun unauthorisedIsAnInvalidKeyAfterOneRequest() {
        serve { respond("no", HttpStatusCode.Unauthorized) }
        // assertThrows takes a plain block, so runBlocking wraps the suspend call.
        assertThrows(InvalidAPIKeyException::class.java) { runBlocking { GeminiService("bad").extractText(png, "image/png") } }
        // A 401 is not retried: exactly one request reached the mock.
        assertEquals(1, requests.size)
    }

    @Test
    fun aContentLengthFailureIsRetriedAndTheNextAnswerUsed() = runTest {
        // On the first call requests already holds one body, so that call throws the
        // Content-Length IOException and the second call answers.
        serve { if (requests.size == 1) throw IOException("unexpected end of stream: Content-Length mismatch") else reply("plain words") }
        val result = GeminiService("key").extractText(png, "image/png")
        assertEquals("plain words", result.fullText)
        // Two requests were sent: the failed one and the retry.
        assertEquals(2, requests.size)
    }

    @Test
    fun aFakePdfOrAnUnsupportedTypeFailsBeforeAnyRequest() {
        serve { reply("never") }
        // The seven non-PDF bytes labelled application/pdf, and the same bytes labelled
        // image/tiff, must each throw CloudOCRException.
        for ((bytes, mime) in listOf(png to "application/pdf", png to "image/tiff")) {
            assertThrows(CloudOCRException::class.java) { runBlocking { GeminiService("key").extractText(bytes, mime) } }
        }
        // No recorded requests shows that both failures happened before the mock was called.
        assertEquals(0, requests.size)
    }

    private fun photoOf(bytes: ByteArray): PhotoResult {
        // The file is removed when the JVM exits, and its file URI is what the analyzer loads
        // bytes from.
        val file = File.createTempFile("ocr", ".bin").apply { deleteOnExit(); writeBytes(bytes) }
        // photoOf sets no MIME type and a size of 0×0; these tests only care about the bytes.
        return PhotoResult(file.toURI().toString(), 0, 0)
    }

    @Test
    fun theAnalyzerSendsEachFileWithItsOwnTypeAndNeedsAKey() = runBlocking {
        // A blank key is rejected when the analyzer is constructed.
        assertThrows(MissingAPIKeyException::class.java) { CloudOCRAnalyzer(" ") }
        // The mock answers with the MIME type it received, so fullText reveals the type the
        // analyzer chose for each file.
        serve { request -> reply(request.inlineData().first) }
        val files = listOf(
            png,
            byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 9),
            "%PDF-1.4 x".toByteArray()
        )
        // A fresh analyzer reads each file. Since photoOf supplies no type, the expected types
        // must come from the file contents.
        val types = files.map { CloudOCRAnalyzer("key").analyzeImage(photoOf(it)).fullText }
        assertEquals(listOf("image/png", "image/jpeg", "application/pdf"), types)
        // The third request carries the PDF bytes unchanged.
        assertArrayEquals(files[2], requests[2].inlineData().second)
    }

    @Test
    fun theAnalyzerExplainsEachKindOfFailure() = runBlocking {
        // Each IOException message is paired with the prefix the analyzer's error message should
        // start with. "boom" matches none of the specific kinds, so it gets the generic text.
        val failures = listOf(
            "read timeout" to "Request timed out",
            "socket closed" to "Network connection issue",
            "Content-Length mismatch" to "Network response error",
            "boom" to "Cloud OCR analysis failed"
        )
        for ((cause, explanation) in failures) {
            // serve runs again for each case, replacing the client so that run throws the current
            // cause.
            serve { throw IOException(cause) }
            val error = runCatching { CloudOCRAnalyzer("key").analyzeImage(photoOf(png)) }.exceptionOrNull()
            // The cause and the actual message go into the assertion text, so a failing case names
            // itself.
            assertTrue("$cause -> ${error?.message}", error is CloudOCRException && error.message!!.startsWith(explanation))
        }
    }
}
