package com.selvivia.forcescore.utils

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

internal val backendJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * The client of the core's calls to the app's backend. Short timeouts so a missing server fails
 * fast; non-2xx answers throw, so callers see one kind of failure.
 */
internal val backendClient: HttpClient by lazy {
    HttpClient(CIO) {
        expectSuccess = true
        install(HttpTimeout) {
            connectTimeoutMillis = 3_000
            requestTimeoutMillis = 15_000
        }
        install(ContentNegotiation) { json(backendJson) }
    }
}

/** Fire-and-forget uploads (heartbeat, analytics, reports) that outlive their caller. */
internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun HttpRequestBuilder.bearer(token: String?) {
    if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
}

internal inline fun <reified T> HttpRequestBuilder.jsonBody(body: T) {
    contentType(ContentType.Application.Json)
    setBody(body)
}
