/*
 * Sends an image or PDF to a remote generative model for text extraction and turns the reply into
 * an OCRResult. extractText is the entry point: each attempt checks the bytes, Base64-encodes
 * them, builds a JSON request with a fixed extraction prompt, posts it with the API key and
 * branches on the HTTP status. A successful body goes to parseResponse, which takes the model's
 * text from the first candidate, strips code fences and tries to read it as JSON. A JSON reply is
 * flattened by extractStructuredInfo and packed into metadata by createCleanMetadata; any other
 * reply becomes plain text. The only state shared between calls is the API key and the HTTP
 * client.
 */
package io.github.brimera.imagepickerkmp.data.integration

import io.github.brimera.imagepickerkmp.data.network.KtorInstance
import io.github.brimera.imagepickerkmp.domain.exceptions.CloudOCRException
import io.github.brimera.imagepickerkmp.domain.exceptions.InvalidAPIKeyException
import io.github.brimera.imagepickerkmp.domain.models.OCRResult
import io.ktor.client.HttpClient
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.util.encodeBase64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The API key is sent as the key query parameter on every request; the class keeps no other state
 * between calls.
 */
class GeminiService(
    private val apiKey: String
) {
    /**
     * Shared client taken from KtorInstance rather than built here; close() below does nothing to
     * it, so this class does not manage the client's lifetime.
     */
    private val httpClient: HttpClient = KtorInstance.geminiClient
    
    /**
     * Extrae texto de una imagen usando Gemini API con reintentos automáticos
     */
    @JvmOverloads
    suspend fun extractText(imageData: ByteArray, mimeType: String = "image/jpeg"): OCRResult {
        // Fixes the attempt count at three, so with the retry loop's backoff there are at most two
        // waits, of 1000 ms and 2000 ms, before the last attempt.
        return extractTextWithRetry(imageData, mimeType, maxRetries = 3)
    }

    /**
     * Extrae texto de una imagen o PDF usando Gemini API con reintentos automáticos
     */
    private suspend fun extractTextWithRetry(imageData: ByteArray, mimeType: String, maxRetries: Int): OCRResult {
        // Holds the most recent failure for the summary message after the loop.
        var lastException: Exception? = null
        
        // attempt runs 0, 1, 2 when maxRetries is 3; a 2xx response returns from the whole
        // function through the non-local return below, so later iterations never run.
        repeat(maxRetries) { attempt ->
            try {
                // Validar tamaño, formato y firma del archivo
                validateFile(imageData, mimeType)
                
                // Validation runs before encoding, so an oversized or mislabelled file fails on
                // the first attempt and is not retried, because its message never mentions
                // content-length.
                val base64Image = encodeToBase64(imageData)
                // Rebuilt on each attempt from the same input, so a retry sends an identical body.
                val requestBody = createRequestBody(base64Image, mimeType)

                // The key travels as a query parameter, not a header.
                val response: HttpResponse = httpClient.post(GEMINI_API_URL) {
                    parameter("key", apiKey)
                    contentType(ContentType.Application.Json)
                    setBody(requestBody)
                    // Headers adicionales
                    headers {
                        this[HttpHeaders.UserAgent] = "ImagePickerKMP-Gemini/1.0"
                    }
                }

                // 2xx is parsed, 401 and 403 are treated as a credentials failure, and 400 and
                // every other code become a CloudOCRException that carries the server's error
                // text.
                when (response.status.value) {
                    in 200..299 -> {
                        // If reading the body as text throws, the raw bytes are read and decoded
                        // as UTF-8 instead; an exception is raised only when both reads fail.
                        val responseText = try {
                            response.bodyAsText()
                        } catch (e: Exception) {
                            // Lectura alternativa del cuerpo como bytes
                            try {
                                response.readRawBytes().decodeToString()
                            } catch (e2: Exception) {
                                // This message contains the text Content-Length, so the
                                // content-length check in the CloudOCRException handler below
                                // treats it as retryable: attempts 0 and 1 wait and try again, and
                                // the last attempt propagates it.
                                throw CloudOCRException(
                                    "Failed to read response body after multiple attempts. " +
                                    "Response status: ${response.status}, " +
                                    "Content-Length header: ${response.headers[HttpHeaders.ContentLength]}, " +
                                    "Content-Type header: ${response.headers[HttpHeaders.ContentType]}. " +
                                    "Last error: ${e2.message}",
                                    e2
                                )
                            }
                        }
                        // Returning here leaves both the repeat loop and the function;
                        // parseResponse only throws CloudOCRException, which goes through the
                        // handler below.
                        return parseResponse(responseText)
                    }
                    // Caught by the first handler below and rethrown unchanged, so bad credentials
                    // are never retried.
                    401, 403 -> throw InvalidAPIKeyException("Invalid API key or insufficient permissions")
                    400 -> {
                        // A failure while reading the error body is turned into a message string,
                        // so the status error is still what gets thrown.
                        val errorBody = try {
                            response.bodyAsText()
                        } catch (e: Exception) {
                            "Unable to read error response: ${e.message}"
                        }
                        // Retried only if the server's error text happens to contain
                        // content-length, because the retry check looks at nothing but the
                        // exception message.
                        throw CloudOCRException("Bad request (400). This might be due to unsupported file format, file too large, or invalid request format. MimeType: $mimeType, Error: $errorBody")
                    }
                    else -> {
                        val errorBody = try {
                            response.bodyAsText()
                        } catch (e: Exception) {
                            "Unable to read error response: ${e.message}"
                        }
                        // Covers every remaining code alike, including redirects, 404, 429 and
                        // 5xx. Under the same content-length rule these are normally thrown on the
                        // first attempt.
                        throw CloudOCRException("API request failed with status code: ${response.status.value}. Error: $errorBody")
                    }
                }
            } catch (e: InvalidAPIKeyException) {
                // No reintentar errores de API key
                throw e
            } catch (e: CloudOCRException) {
                // Retry rule: only messages that contain content-length, in any case, are retried,
                // and never on the last attempt. With maxRetries 3, attempt 0 waits 1000 ms and
                // attempt 1 waits 2000 ms.
                lastException = e
                // Si es un error que mencione content-length y no es el último intento, continuar
                if (e.message?.contains("content-length", ignoreCase = true) == true && attempt < maxRetries - 1) {
                    delay(1000L * (attempt + 1)) // Espera creciente entre intentos
                    // return@repeat ends only this iteration and moves on to the next attempt.
                    return@repeat
                }
                // Para otros errores o último intento, propagar inmediatamente
                throw e
            } catch (e: Exception) {
                // Any other exception, such as a transport or serialization failure, follows the
                // same content-length rule. When it is not retried it is wrapped, so failures
                // inside an attempt reach callers as CloudOCRException unless they are
                // InvalidAPIKeyException.
                lastException = e
                // Si es un error que mencione content-length y no es el último intento, continuar
                if (e.message?.contains("content-length", ignoreCase = true) == true && attempt < maxRetries - 1) {
                    delay(1000L * (attempt + 1)) // Espera creciente entre intentos
                    return@repeat
                }
                throw CloudOCRException("Gemini API request failed: ${e.message}", e)
            }
        }
        
        throw CloudOCRException(
            "Gemini API request failed after $maxRetries attempts. Last error: ${lastException?.message}",
            lastException
        )
    }
    
    /**
     * Valida que el archivo sea válido para enviar a Gemini API
     */
    private fun validateFile(fileData: ByteArray, mimeType: String) {
        // 20 * 1024 * 1024 = 20,971,520 bytes; a file of exactly that size passes, and one byte
        // more fails.
        val maxFileSize = 20 * 1024 * 1024 // 20MB
        if (fileData.size > maxFileSize) {
            throw CloudOCRException("File size too large: ${fileData.size} bytes. Maximum allowed: $maxFileSize bytes (20MB)")
        }
        
        // Mimetypes soportados
        val supportedMimeTypes = listOf(
            "image/jpeg",
            "image/jpg", 
            "image/png",
            "image/webp",
            "image/gif",
            "application/pdf"
        )
        
        // The check lowercases the input, so IMAGE/PNG passes, but the original spelling is what
        // goes into the request body.
        if (mimeType.lowercase() !in supportedMimeTypes) {
            throw CloudOCRException("Unsupported file format: $mimeType. Supported formats: ${supportedMimeTypes.joinToString(", ")}")
        }
        
        // Validación adicional para PDFs
        if (mimeType.equals("application/pdf", ignoreCase = true)) {
            // Verificar que el archivo realmente comience con %PDF
            val pdfSignature = byteArrayOf(0x25, 0x50, 0x44, 0x46) // %PDF
            // The size test comes first so that sliceArray(0..3) never reads past a shorter array.
            // Only PDFs get a signature check; images are accepted on their declared type alone.
            if (fileData.size < 4 || !fileData.sliceArray(0..3).contentEquals(pdfSignature)) {
                throw CloudOCRException("File does not appear to be a valid PDF despite mimeType being application/pdf")
            }
        }
    }
    
    /**
     * Crea el request body para Gemini API con el mimeType específico
     */
    private fun createRequestBody(base64Image: String, mimeType: String = "image/jpeg"): String {
        // Produces {contents:[{parts:[inlineData, text]}], generationConfig:{...}}: the file goes
        // first as inlineData with its MIME type and Base64 data, and the instruction prompt
        // second.
        val json = buildJsonObject {
            putJsonArray("contents") {
                addJsonObject {
                    putJsonArray("parts") {
                        // Parte 1: Imagen/PDF
                        addJsonObject {
                            putJsonObject("inlineData") {
                                put("mimeType", mimeType)
                                put("data", base64Image)
                            }
                        }
                        // Parte 2: Prompt
                        addJsonObject {
                            // The prompt asks for a JSON reply shaped to the content.
                            // extractStructuredInfo looks for keys it names, such as
                            // extracted_text, main_text, text_content, document_type and language,
                            // and toCleanMap expects barcodes to come back as strings.
                            put("text", "Analyze this document (image or PDF) and extract ALL visible text and information. \n\n" +
                                    "CRITICAL: Adapt the JSON structure to match what you actually see. Don't force product format for non-products.\n\n" +
                                    "EXAMPLES BY IMAGE TYPE:\n\n" +
                                    "For PRODUCTS/RECEIPTS:\n" +
                                    "{\n" +
                                    "  \"product_info\": {\n" +
                                    "    \"product_name\": \"exact name\",\n" +
                                    "    \"barcode\": \"exact_digits_as_string\"\n" +
                                    "  },\n" +
                                    "  \"pricing_details\": { \"price\": \"amount\", \"weight\": \"weight\" },\n" +
                                    "  \"document_type\": \"product_label\",\n" +
                                    "  \"language\": \"detected_language\"\n" +
                                    "}\n\n" +
                                    "For DOCUMENTS/TEXT:\n" +
                                    "{\n" +
                                    "  \"text_content\": [\n" +
                                    "    {\"text\": \"Title or header\", \"type\": \"title\"},\n" +
                                    "    {\"text\": \"Body paragraph\", \"type\": \"paragraph\"}\n" +
                                    "  ],\n" +
                                    "  \"document_type\": \"document\",\n" +
                                    "  \"language\": \"detected_language\"\n" +
                                    "}\n\n" +
                                    "For SIGNS/POSTERS:\n" +
                                    "{\n" +
                                    "  \"main_text\": \"Primary message\",\n" +
                                    "  \"secondary_text\": \"Additional info\",\n" +
                                    "  \"contact_info\": {\"phone\": \"number\", \"email\": \"address\"},\n" +
                                    "  \"document_type\": \"poster\",\n" +
                                    "  \"language\": \"detected_language\"  \n" +
                                    "}\n\n" +
                                    "For GENERAL TEXT:\n" +
                                    "{\n" +
                                    "  \"extracted_text\": \"All visible text exactly as shown\",\n" +
                                    "  \"document_type\": \"general_text\", \n" +
                                    "  \"language\": \"detected_language\"\n" +
                                    "}\n\n" +
                                    "RULES:\n" +
                                    "1. NEVER force product structure for non-products\n" +
                                    "2. Extract ONLY what you can see\n" +
                                    "3. Barcodes ALWAYS as strings: \"123456789\"\n" +
                                    "4. Use null for missing data, never \"null\" string\n" +
                                    "5. Adapt structure to content type")
                        }
                    }
                }
            }
            // Temperature 0.0 with topK 1 and topP 1.0 asks the model for greedy, repeatable
            // output.
            putJsonObject("generationConfig") {
                put("temperature", 0.0)
                // Ajustar tokens según el tipo de archivo
                val maxTokens = if (mimeType.equals("application/pdf", ignoreCase = true)) 8000 else 2048
                put("maxOutputTokens", maxTokens)
                put("topP", 1.0)
                put("topK", 1)
            }
        }
        return json.toString()
    }

    
    /**
     * Codifica bytes en base64
     */
    private fun encodeToBase64(data: ByteArray): String {
        // Ktor's standard Base64 grows the data by four thirds, so a 20,971,520-byte file becomes
        // 27,962,028 characters inside the JSON body.
        return data.encodeBase64()
    }
    
    /**
     * Parsea la respuesta JSON del API de Gemini
     */
    private fun parseResponse(response: String): OCRResult {
        try {
            // Expects the response envelope candidates[0].content.parts[0].text; only the first
            // candidate and its first part are read.
            val jsonResponse = Json.parseToJsonElement(response).jsonObject

            // A missing candidates array and an empty one both give the same no-text error.
            val candidates = jsonResponse["candidates"]?.jsonArray
                ?: throw CloudOCRException("No text found in image")

            if (candidates.isEmpty()) {
                throw CloudOCRException("No text found in image")
            }

            val firstCandidate = candidates[0].jsonObject
            val content = firstCandidate["content"]?.jsonObject
            val parts = content?.get("parts")?.jsonArray

            if (parts.isNullOrEmpty()) {
                throw CloudOCRException("No content in API response")
            }

            // jsonPrimitive.content gives the string without JSON quotes.
            val text = parts[0].jsonObject["text"]
                ?.jsonPrimitive?.content
                ?: throw CloudOCRException("No text content in response")

            // Limpieza básica
            val cleanedText = text
                .removePrefix("```json")
                .removeSuffix("```")
                .removePrefix("```")
                .removeSuffix("```")
                .trim()

            // Intentar parsear JSON simple
            return try {
                // The fences are stripped before this: for ```json\n{...}\n``` the first
                // removePrefix drops ```json, removeSuffix drops the closing fence and trim leaves
                // {...}, while the second pair handles fences without the json tag. jsonObject
                // throws for arrays and primitives, so such replies, like any non-JSON text, fall
                // to the plain-text result, which stores the parse error and raw text in metadata.
                val jsonData = Json.parseToJsonElement(cleanedText).jsonObject
                val structuredInfo = extractStructuredInfo(jsonData)
                
                // lines splits the text on newlines and drops blank entries; confidence is null on
                // both paths.
                OCRResult(
                    fullText = structuredInfo.text,
                    lines = structuredInfo.text.split("\n").filter { it.isNotBlank() },
                    language = structuredInfo.language,
                    confidence = null,
                    metadata = createCleanMetadata(structuredInfo, jsonData)
                )
            } catch (e: Exception) {
                // Si falla el parsing JSON, usar como texto plano
                OCRResult(
                    fullText = cleanedText,
                    lines = cleanedText.split("\n").filter { it.isNotBlank() },
                    language = null,
                    confidence = null,
                    metadata = mapOf(
                        "source" to "Gemini 2.5 Flash",
                        "format" to "plain_text",
                        "parseError" to (e.message ?: "Unknown parsing error"),
                        "rawResponse" to cleanedText
                    )
                )
            }

        } catch (e: Exception) {
            // Every failure above, including the no-text exceptions, is wrapped again with the
            // prefix Failed to parse API response. The retry loop retries these only if that text
            // happens to contain content-length.
            throw CloudOCRException("Failed to parse API response: ${e.message}", e)
        }
    }
    
    /**
     * Extrae información estructurada de cualquier tipo de documento
     */
    private fun extractStructuredInfo(jsonObject: JsonObject): StructuredOCRInfo {
        // Any exception while collecting falls back to extractAllTextFromJson, with every other
        // field empty, null or false.
        return try {
            // allText gathers non-empty string values in the order the recursion meets them;
            // extractedData mirrors the reply as nested maps, lists and strings.
            val allText = mutableListOf<String>()
            val extractedData = mutableMapOf<String, Any>()
            
            // Procesar todos los campos dinámicamente
            jsonObject.forEach { (key, value) ->
                if (value !is JsonNull) extractedData[key] = extractDataRecursively(allText, value, key)
            }
            
            // Buscar campos comunes independientemente de la estructura
            val language = findInData(extractedData, listOf("language", "lang", "idioma")) as? String
            // findInData tries keys in list order and returns the first one present, so
            // document_type wins over type; a value that is not a string makes the as? cast yield
            // null.
            val documentType = findInData(extractedData, listOf("document_type", "type", "tipo_documento")) as? String
            val summary = findInData(extractedData, listOf("summary", "resumen", "description")) as? String
            
            // Extraer texto principal
            val extractedTextValue = findInData(extractedData, listOf("extracted_text", "main_text", "secondary_text")) as? String
            if (!extractedTextValue.isNullOrEmpty() && extractedTextValue !in allText) {
                allText.add(extractedTextValue)
            }
            
            // Buscar arrays de información estructurada
            val emails = findArrayInData(extractedData, listOf("emails", "email", "correos", "contact_info.emails"))
            // Dotted keys such as contact_info.phones walk into nested maps; plain keys match only
            // at the top level.
            val phones = findArrayInData(extractedData, listOf("phones", "phone", "telefonos", "contact_info.phones"))
            val urls = findArrayInData(extractedData, listOf("urls", "websites", "sitios_web", "contact_info.websites"))
            val dates = findArrayInData(extractedData, listOf("dates", "fechas", "fecha_env", "fecha_ven", "dates_and_times"))
            // The first key present wins even when its value is unusable. If pricing_details is an
            // object holding price and weight, it is neither list nor string, so the result is an
            // empty list and later keys are not tried.
            val prices = findArrayInData(extractedData, listOf("prices", "precios", "precio", "total_price", "pricing_details"))
            
            // Información de códigos
            val hasQRCodes = (findInData(extractedData, listOf("qr_codes", "qr_code_present", "has_qr")) as? String).toBoolean()
            // True whenever any of these keys exists at the top level, whatever its value other
            // than null.
            val hasBarcodes = findInData(extractedData, listOf("barcodes", "barcode", "codigo_barras")) != null
            
            // Bloques de texto estructurados
            val textContent = mutableListOf<Map<String, String>>()
            // text_content entries arrive as maps built by extractDataRecursively. Entries whose
            // text is empty are dropped, and a missing type becomes other.
            val textContentArray = findInData(extractedData, listOf("text_content")) as? List<*>
            textContentArray?.forEach { item ->
                if (item is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val itemMap = item as Map<String, Any?>
                    val text = itemMap["text"]?.toString() ?: ""
                    val type = itemMap["type"]?.toString() ?: "other"
                    if (text.isNotEmpty()) {
                        textContent.add(mapOf("text" to text, "type" to type))
                    }
                }
            }
            
            // text is every collected string joined by newlines, in the order they were appended
            // to allText.
            StructuredOCRInfo(
                text = allText.joinToString("\n"),
                language = language,
                documentType = documentType,
                summary = summary,
                emails = emails,
                phones = phones,
                urls = urls,
                dates = dates,
                prices = prices,
                hasQRCodes = hasQRCodes,
                hasBarcodes = hasBarcodes,
                textContent = textContent
            )
        } catch (e: Exception) {
            // Fallback al método original si hay problemas
            StructuredOCRInfo(
                text = extractAllTextFromJson(jsonObject),
                language = null,
                documentType = null,
                summary = null,
                emails = emptyList(),
                phones = emptyList(),
                urls = emptyList(),
                dates = emptyList(),
                prices = emptyList(),
                hasQRCodes = false,
                hasBarcodes = false,
                textContent = emptyList()
            )
        }
    }
    
    /**
     * Extrae datos recursivamente sin pre-asunciones sobre la estructura
     */
    private fun extractDataRecursively(allText: MutableList<String>, element: JsonElement, path: String = ""): Any {
        // A string becomes its content and is appended to allText when non-empty. Numbers,
        // booleans and null become their JSON text, so 42 gives "42" and is not appended. Objects
        // become maps without their null fields, as a missing field would be, and arrays become
        // lists, so the result holds only strings, maps and lists.
        return when (element) {
            is JsonPrimitive -> {
                val content = if (element.isString) element.content else element.toString()
                if (element.isString && content.isNotEmpty()) {
                    allText.add(content)
                }
                content
            }
            is JsonObject -> {
                element.filterValues { it !is JsonNull }.mapValues { (key, value) ->
                    extractDataRecursively(allText, value, "$path.$key")
                }
            }
            is JsonArray -> {
                element.map { item ->
                    extractDataRecursively(allText, item, path)
                }
            }
        }
    }
    
    /**
     * Busca un campo en los datos extraídos por múltiples posibles keys
     */
    private fun findInData(data: Map<String, Any>, possibleKeys: List<String>): Any? {
        // Keys are tried in order and the first hit is returned, whatever type its value has.
        for (key in possibleKeys) {
            if (key.contains(".")) {
                // Búsqueda anidada
                val parts = key.split(".")
                // A dotted key walks nested maps: contact_info.emails looks up contact_info, then
                // emails inside it. A missing key or a value that is not a map stops this key, and
                // the search moves to the next one.
                var current: Any = data
                var found = true
                
                for (part in parts) {
                    if (current is Map<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        val next = (current as Map<String, Any>)[part]
                        if (next == null) {
                            found = false
                            break
                        }
                        current = next
                    } else {
                        found = false
                        break
                    }
                }
                
                if (found) return current
            } else {
                // Plain keys match only at the top level of the map.
                data[key]?.let { return it }
            }
        }
        return null
    }
    
    /**
     * Busca un array en los datos extraídos
     */
    private fun findArrayInData(data: Map<String, Any>, possibleKeys: List<String>): List<String> {
        val found = findInData(data, possibleKeys)
        // A list becomes the string forms of its items with empty ones dropped, and a non-empty
        // string becomes a one-item list. Anything else, including maps and missing keys, gives an
        // empty list.
        return when (found) {
            is List<*> -> found.mapNotNull { it?.toString() }.filter { it.isNotEmpty() }
            is String -> if (found.isNotEmpty()) listOf(found) else emptyList()
            else -> emptyList()
        }
    }
    
    /**
     * Convierte JsonElement a tipos nativos de Kotlin
     */
    private fun toMap(element: JsonElement): Any {
        return when (element) {
            is JsonObject -> element.mapValues { toMap(it.value) }
            is JsonArray -> element.map { toMap(it) }
            is JsonPrimitive -> when {
                element.isString -> element.content
                element.booleanOrNull != null -> element.boolean
                element.intOrNull != null -> element.int
                element.doubleOrNull != null -> element.double
                else -> element.content
            }
        }
    }
    
    /**
     * Crea metadata limpio manteniendo toda la información útil
     */
    private fun createCleanMetadata(structuredInfo: StructuredOCRInfo, parsedJson: JsonObject): Map<String, Any> {
        // Structured metadata always holds document_type (unknown if absent), the two code flags
        // and the whole reply converted by toCleanMap. The list entries are added only when
        // non-empty, so callers must allow for them being absent.
        val metadata = mutableMapOf<String, Any>(
            "source" to "Gemini 2.5 Flash",
            "format" to "structured_json",
            "document_type" to (structuredInfo.documentType ?: "unknown"),
            "qr_codes" to structuredInfo.hasQRCodes,
            "barcodes" to structuredInfo.hasBarcodes,
            "gemini_structured_data" to toCleanMap(parsedJson)
        )
        
        // Agregar información adicional solo si existe
        structuredInfo.summary?.let { metadata["summary"] = it }
        
        if (structuredInfo.emails.isNotEmpty()) metadata["emails"] = structuredInfo.emails
        if (structuredInfo.phones.isNotEmpty()) metadata["phones"] = structuredInfo.phones
        if (structuredInfo.urls.isNotEmpty()) metadata["urls"] = structuredInfo.urls
        if (structuredInfo.dates.isNotEmpty()) metadata["dates"] = structuredInfo.dates
        if (structuredInfo.prices.isNotEmpty()) metadata["prices"] = structuredInfo.prices
        if (structuredInfo.textContent.isNotEmpty()) metadata["text_content"] = structuredInfo.textContent
        
        return metadata
    }
    
    /**
     * Convierte JsonObject a Map limpio para metadata
     */
    private fun toCleanMap(element: JsonElement): Any {
        // Unlike extractDataRecursively, primitives keep a native type: a string stays a string
        // (so the string "0123" keeps its leading zero), true becomes Boolean, 7 Int and 1.5
        // Double, and anything else falls to its content, with null giving the text null.
        return when (element) {
            is JsonObject -> element.mapValues { (key, value) ->
                val cleanValue = toCleanMap(value)
                // Convertir números de código de barras a strings
                if (key == "barcode" && cleanValue is Number) {
                    // Only keys named exactly barcode get this. Take the number 1234567890123:
                    // intOrNull fails because the value is beyond Int range, so it becomes the
                    // Double 1.234567890123E12, and formatBarcodeNumber turns it back into
                    // 1234567890123.
                    formatBarcodeNumber(cleanValue)
                } else {
                    cleanValue
                }
            }
            is JsonArray -> element.map { toCleanMap(it) }
            is JsonPrimitive -> when {
                element.isString -> element.content
                element.booleanOrNull != null -> element.boolean
                element.intOrNull != null -> element.int
                element.doubleOrNull != null -> element.double
                else -> element.content
            }
        }
    }
    
    /**
     * Formatea números de código de barras correctamente
     */
    private fun formatBarcodeNumber(number: Number): String {
        return when (number) {
            is Double -> {
                // Los números muy grandes se escriben como enteros, sin notación científica
                if (number >= Int.MAX_VALUE) {
                    number.toLong().toString()
                } else {
                    number.toString()
                }
            }
            is Long -> number.toString()
            is Int -> number.toString()
            else -> number.toString()
        }
    }
    
    /**
     * Extrae todo el texto de un JsonObject de forma dinámica (fallback)
     */
    private fun extractAllTextFromJson(jsonObject: JsonObject): String {
        // Fallback text: every non-empty trimmed string value, depth first in the parser's key
        // order, joined by newlines; numbers, booleans and null are skipped.
        val allText = mutableListOf<String>()
        extractFromElement(allText, jsonObject)
        return allText.joinToString("\n")
    }
    
    /**
     * Extrae texto recursivamente de cualquier elemento JSON
     */
    private fun extractFromElement(allText: MutableList<String>, element: JsonElement) {
        when (element) {
            is JsonPrimitive -> {
                if (element.isString) {
                    val content = element.content.trim()
                    if (content.isNotEmpty()) {
                        allText.add(content)
                    }
                }
            }
            is JsonObject -> {
                element.values.forEach { value ->
                    extractFromElement(allText, value)
                }
            }
            is JsonArray -> {
                element.forEach { item ->
                    extractFromElement(allText, item)
                }
            }
        }
    }
    
    /**
     * Carries the results of extractStructuredInfo: text and language go into OCRResult, and
     * createCleanMetadata copies the rest into metadata.
     */
    private data class StructuredOCRInfo(
        val text: String,
        val language: String?,
        val documentType: String?,
        val summary: String?,
        val emails: List<String>,
        val phones: List<String>,
        val urls: List<String>,
        val dates: List<String>,
        val prices: List<String>,
        val hasQRCodes: Boolean,
        val hasBarcodes: Boolean,
        val textContent: List<Map<String, String>>
    )
    
    fun close() {
        // Sin operación
    }
    
    /**
     * Every request is posted to this endpoint, and the API key is added as a query parameter at
     * call time.
     */
    private companion object {
        const val GEMINI_API_URL = "https://generativelanguage.googleapis.com/v1beta/models/gemini-2.5-flash:generateContent"
    }
}
