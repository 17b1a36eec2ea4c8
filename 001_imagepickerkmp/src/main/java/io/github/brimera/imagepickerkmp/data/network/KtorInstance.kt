package io.github.brimera.imagepickerkmp.data.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

/** The HTTP client that GeminiService shares; replaceable, for example by a test's mock client. */
object KtorInstance {
    var geminiClient: HttpClient = HttpClient(OkHttp) {
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000L
            connectTimeoutMillis = 30_000L
            socketTimeoutMillis = 120_000L
        }
    }
}
