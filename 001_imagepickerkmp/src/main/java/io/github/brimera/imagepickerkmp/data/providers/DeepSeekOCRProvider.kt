/*
 * Sends an image to a remote OCR endpoint over HTTP and turns the reply into an OCRResult.
 * extractText posts the bytes as multipart form data with optional language and prompt fields and
 * maps non-2xx statuses to typed exceptions. It passes the raw body text to parseDeepSeekResponse,
 * which tries several known JSON shapes, then falls back to collecting every string through
 * extractAllTextFromResponse, or to treating the body as plain text. isAvailable probes a health
 * path derived from the base URL. One Ktor client serves every call and is released by close, so
 * close should come last.
 */
package io.github.brimera.imagepickerkmp.data.providers

import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException
import io.github.brimera.imagepickerkmp.domain.exceptions.InvalidAPIKeyException
import io.github.brimera.imagepickerkmp.domain.models.OCRRequestConfig
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * DeepSeek OCR Provider implementation.
 *
 * DeepSeek OCR provides advanced OCR capabilities through the AlphaXiv API.
 * This implementation allows sending POST requests with text images for processing
 * and returns extracted text content.
 */
class DeepSeekOCRProvider(
    private val apiKey: String? = null,
    private val baseUrl: String = "https://api.alphaxiv.org/models/v1/deepseek/deepseek-ocr/inference"
) : CloudOCRProviderInterface {

    /**
     * Fixed display name; getProviderInfo repeats the same string instead of reading this field.
     */
    override val providerName: String = "DeepSeek OCR"

    /**
     * Single client shared by extractText and isAvailable for the provider's whole life; close
     * shuts it down.
     */
    private val httpClient = HttpClient {
        install(ContentNegotiation) {
            // These settings apply only to Ktor body conversion; parseDeepSeekResponse reads the
            // body as a String and parses it with the default Json instance.
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
        install(Logging) {
            level = LogLevel.INFO
        }
        install(HttpTimeout)
    }

    override suspend fun extractText(imageData: ByteArray, config: OCRRequestConfig): OCRResult {
        try {
            val response = httpClient.post(baseUrl) {
                // Add authorization header if API key is provided
                apiKey?.let { key ->
                    header(HttpHeaders.Authorization, "Bearer $key")
                }

                // Set timeout
                timeout {
                    // Caps the whole request at 5000 ms; a timeout or network error lands in the
                    // generic catch below and becomes a CloudOCRException.
                    requestTimeoutMillis = 5000L
                }

                // Create multipart form data
                val formData = MultiPartFormDataContent(
                    formData {
                        // Add the image file
                        append(
                            "file",
                            imageData,
                            Headers.build {
                                // The part is always labeled image/jpeg with filename image.jpg,
                                // whatever format the bytes actually have.
                                append(HttpHeaders.ContentType, "image/jpeg")
                                append(HttpHeaders.ContentDisposition, "filename=\"image.jpg\"")
                            }
                        )

                        // Add language if specified
                        config.language?.let { lang ->
                            append("language", lang)
                        }

                        // Add prompt if specified
                        config.prompt?.let { prompt ->
                            append("prompt", prompt)
                        }
                    }
                )

                // Ktor derives the multipart Content-Type and boundary from this body, so no
                // content type header is set by hand.
                setBody(formData)
            }

            // Check response status
            when (response.status.value) {
                in 200..299 -> {
                    // Parse successful response
                    val responseText: String = response.body()
                    // The body is read as text rather than deserialized so the parser can fall
                    // back to plain text when it is not JSON.
                    return parseDeepSeekResponse(responseText)
                }
                // 401 and 403 get their own exception type so callers can tell a credential
                // problem from other failures.
                401, 403 -> throw InvalidAPIKeyException("Invalid API key for DeepSeek OCR")
                // 429 is reported separately from other non-2xx codes; any other status such as
                // 500 carries its numeric code in the message.
                429 -> throw CloudOCRException("Rate limit exceeded for DeepSeek OCR")
                else -> throw CloudOCRException("DeepSeek OCR API failed with status: ${response.status.value}")
            }

        } catch (e: InvalidAPIKeyException) {
            // The typed exceptions thrown above are rethrown unchanged so the generic catch does
            // not wrap them a second time.
            throw e
        } catch (e: CloudOCRException) {
            throw e
        } catch (e: Exception) {
            // Everything else, such as I/O or timeout errors, is wrapped with the original as the
            // cause.
            throw CloudOCRException("DeepSeek OCR request failed: ${e.message}", e)
        }
    }

    /**
     * Parses the JSON response from DeepSeek OCR API and converts to OCRResult.
     *
     * @param response The JSON response string from the API
     * @return OCRResult containing the extracted text and metadata
     */
    private fun parseDeepSeekResponse(response: String): OCRResult {
        // Any exception inside this try sends control to the catch, which returns the whole body
        // as plain text. Examples are non-JSON text, or a field of the wrong JSON type such as
        // "result" holding a string, where .jsonObject throws.
        return try {
            // Try to parse as JSON first
            val jsonResponse = Json.parseToJsonElement(response).jsonObject

            // Extract text from various possible response formats
            val extractedText = when {
                // Direct text field
                jsonResponse.containsKey("text") -> {
                    // Keys are checked in order and the first match wins, so a reply with both
                    // "text" and "data" uses only "text"; a matched key without usable text yields
                    // "" rather than trying later keys.
                    jsonResponse["text"]?.jsonPrimitive?.content ?: ""
                }

                // Result field with text
                jsonResponse.containsKey("result") -> {
                    val result = jsonResponse["result"]?.jsonObject
                    // Inside "result", "text" is preferred over "content".
                    result?.get("text")?.jsonPrimitive?.content
                        ?: result?.get("content")?.jsonPrimitive?.content
                        ?: ""
                }

                // Data field with text
                jsonResponse.containsKey("data") -> {
                    val data = jsonResponse["data"]?.jsonObject
                    // Inside "data", "text" is preferred over "extracted_text".
                    data?.get("text")?.jsonPrimitive?.content
                        ?: data?.get("extracted_text")?.jsonPrimitive?.content
                        ?: ""
                }

                // Choices array with message content or text
                jsonResponse.containsKey("choices") -> {
                    val choices = jsonResponse["choices"]?.jsonArray
                    // Only the first choice is read, chat-style message.content before text; an
                    // empty or missing array gives "".
                    if (choices?.isNotEmpty() == true) {
                        val choice = choices[0].jsonObject
                        choice["message"]?.jsonObject?.get("content")?.jsonPrimitive?.content
                            ?: choice["text"]?.jsonPrimitive?.content
                            ?: ""
                    } else {
                        ""
                    }
                }

                // Fallback: try to extract any text content
                else -> {
                    // Reached only when none of the four known keys exists at the top level.
                    extractAllTextFromResponse(jsonResponse)
                }
            }

            // Split text into lines
            val lines = extractedText.split("\n").filter { it.isNotBlank() }

            // Extract confidence and metadata
            val confidence = jsonResponse["confidence"]?.jsonPrimitive?.doubleOrNull?.toFloat()
            // Confidence and language are read from the top level only, regardless of which branch
            // produced the text.
            val language = jsonResponse["language"]?.jsonPrimitive?.content

            // Line counting drops blank lines: "Hello\n\n World\n" gives text_length 14 but
            // lines_count 2, with lines "Hello" and " World".
            val metadata = buildMap {
                put("source", "DeepSeek OCR")
                put("provider", "AlphaXiv")
                put("api_url", baseUrl)
                confidence?.let { put("confidence", it) }
                language?.let { put("language", it) }
                jsonResponse["model"]?.jsonPrimitive?.content?.let { put("model", it) }
                jsonResponse["processing_time"]?.jsonPrimitive?.doubleOrNull?.let { put("processing_time_ms", it) }
                put("text_length", extractedText.length)
                put("lines_count", lines.size)
                // Recording the top-level keys shows which reply shape was received when the
                // extracted text comes out empty.
                put("raw_response_keys", jsonResponse.keys.toList())
            }

            OCRResult(
                fullText = extractedText,
                lines = lines,
                language = language,
                confidence = confidence,
                metadata = metadata
            )

        } catch (e: Exception) {
            // If JSON parsing fails, treat as plain text
            val lines = response.split("\n").filter { it.isNotBlank() }
            // The plain-text path records the parse error message and omits the JSON-derived
            // entries such as text_length and model.
            val metadata = mapOf(
                "source" to "DeepSeek OCR",
                "provider" to "AlphaXiv",
                "format" to "plain_text",
                "parse_error" to (e.message ?: "Unknown parsing error")
            )

            // fullText is the unmodified body; lines use the same blank-filtered split as the JSON
            // path.
            OCRResult(
                fullText = response,
                lines = lines,
                language = null,
                confidence = null,
                metadata = metadata
            )
        }
    }

    /**
     * Recursively extracts all text content from a JSON object as fallback.
     */
    private fun extractAllTextFromResponse(jsonObject: JsonObject): String {
        // Accumulator filled in document order by the nested walker and joined with newlines at
        // the end.
        val textValues = mutableListOf<String>()

        // Depth-first walk: object values and array items are visited recursively, and only string
        // primitives are collected.
        fun extractFromElement(element: JsonElement) {
            when (element) {
                is JsonPrimitive -> {
                    if (element.isString) {
                        val text = element.content.trim()
                        // JSON numbers and booleans are already excluded by isString; this also
                        // skips strings that are wholly digits or the words true, false or null,
                        // so "42" is dropped but "Total 42" is kept.
                        if (text.isNotEmpty() && !text.matches(Regex("\\d+|true|false|null"))) {
                            textValues.add(text)
                        }
                    }
                }
                is JsonObject -> {
                    element.values.forEach { extractFromElement(it) }
                }
                is JsonArray -> {
                    element.forEach { extractFromElement(it) }
                }
            }
        }

        extractFromElement(jsonObject)
        // Collected values are joined with "\n", so the caller's line split yields one line per
        // collected string unless a string itself contains newlines.
        return textValues.joinToString("\n")
    }

    /**
     * Never throws: any failure, including a timeout, reports the service as unavailable.
     */
    override suspend fun isAvailable(): Boolean {
        return try {
            // Try a simple health check to the API
            val response = httpClient.get(baseUrl.replace("/inference", "/health")) {
                // Sends the same bearer header as extractText so an endpoint that requires auth
                // can answer the probe.
                apiKey?.let { key ->
                    header(HttpHeaders.Authorization, "Bearer $key")
                }
                timeout {
                    requestTimeoutMillis = 5000L
                }
            }
            // Only a 2xx reply counts as available; redirects or errors return false.
            response.status.value in 200..299
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Static description; nothing here is fetched from the service.
     */
    override fun getProviderInfo(): ProviderInfo {
        return ProviderInfo(
            name = "DeepSeek OCR",
            description = "Advanced OCR powered by DeepSeek models via AlphaXiv API",
            supportsMultiLanguage = true,
            supportsFormulas = true,
            supportsTables = true,
            maxImageSize = 10L * 1024 * 1024, // 10MB
            pricing = "Check AlphaXiv documentation",
            freeTier = "Free tier available, check AlphaXiv pricing",
            documentationUrl = "https://api.alphaxiv.org/docs"
        )
    }

    override fun close() {
        // Releases the shared client; extractText and isAvailable rely on it, so neither should be
        // called afterwards.
        httpClient.close()
    }
}
