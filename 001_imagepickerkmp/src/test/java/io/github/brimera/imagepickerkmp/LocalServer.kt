/*
 * Runs a throwaway HTTP server on the loopback interface that hands every request to a lambda, and
 * provides a helper that pulls one field out of a multipart body. The server starts as soon as the
 * object is built and close stops it at once. Every path reaches the single "/" context.
 */
package io.github.brimera.imagepickerkmp

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress

/** An HTTP server on 127.0.0.1 whose [handler] computes each reply (status, body) from the request. */
class LocalServer(private val handler: (path: String, headers: Map<String, String>, body: ByteArray) -> Pair<Int, String>) : Closeable {
    /**
     * Port 0 lets the system pick a free port, which url reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            // Only the first value of each header is kept, and keys are lowercased so lookups such
            // as "content-type" match.
            val headers = exchange.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() }
            val (status, reply) = handler(exchange.requestURI.path, headers, body)
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** The bytes of the multipart part named [name] in [body]. */
fun multipartPart(body: ByteArray, contentType: String, name: String): ByteArray? {
    val boundary = "--" + contentType.substringAfter("boundary=").trim('"')
    // ISO-8859-1 maps each byte to exactly one char, so binary parts survive the split and come
    // back byte for byte.
    val text = String(body, Charsets.ISO_8859_1)
    return text.split(boundary).firstOrNull { it.contains("name=\"$name\"") }?.let { part ->
        part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}
