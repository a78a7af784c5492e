import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** One request as the stand-in saw it. */
data class Request(val method: String, val path: String, val body: String, val auth: String?)

/** A backend stand-in on a free local port; [handle] answers each request with a status and a JSON body. */
class TestServer(private val handle: (Request) -> Pair<Int, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            val (status, body) = handle(
                Request(ex.requestMethod, ex.requestURI.toString(), ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization")),
            )
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url get() = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
