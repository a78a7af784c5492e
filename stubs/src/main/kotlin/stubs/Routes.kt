// Shared by every stand-in: routing by method and path, JSON bodies in and out, errors as `{"error"}`.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

val stubJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** A refused request: answered with [status] and `{"error": message}`, the shape the clients read. */
class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, stubJson.encodeToString(value).toByteArray())

/** One request; [params] are the path segments the route's `{}` matched. */
class Call(exchange: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    val text: String = exchange.requestBody.readBytes().decodeToString()
    val token: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    inline fun <reified T> body(): T = try {
        stubJson.decodeFromString<T>(text)
    } catch (e: SerializationException) {
        throw HttpError(400, "Unreadable request: ${e.message}")
    } catch (e: IllegalArgumentException) {
        throw HttpError(400, "Unreadable request: ${e.message}")
    }

    fun query(name: String): String = query[name]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Missing parameter $name")
}

/** Routes like `/api/rosters/{}/publish`; the first route whose method and segments match answers. */
class Router {
    private class Route(val method: String, val segments: List<String>, val handle: (Call) -> Reply)

    private val routes = mutableListOf<Route>()

    fun get(path: String, handle: (Call) -> Reply) = add("GET", path, handle)
    fun post(path: String, handle: (Call) -> Reply) = add("POST", path, handle)
    fun put(path: String, handle: (Call) -> Reply) = add("PUT", path, handle)
    fun delete(path: String, handle: (Call) -> Reply) = add("DELETE", path, handle)

    private fun add(method: String, path: String, handle: (Call) -> Reply) {
        routes += Route(method, path.trim('/').split('/'), handle)
    }

    fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path.trim('/').split('/')
        val reply = try {
            val route = routes.firstOrNull { r ->
                r.method == exchange.requestMethod && r.segments.size == path.size && r.segments.indices.all { r.segments[it] == "{}" || r.segments[it] == path[it] }
            } ?: throw HttpError(404, "No such endpoint: ${exchange.requestMethod} ${exchange.requestURI.path}")
            route.handle(Call(exchange, route.segments.indices.filter { route.segments[it] == "{}" }.map { path[it] }))
        } catch (e: HttpError) {
            ok(mapOf("error" to e.message), e.status)
        } catch (e: Exception) {
            ok(mapOf("error" to e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.write(reply.body)
    } finally {
        exchange.close()
    }
}
