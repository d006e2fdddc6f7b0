// Stand-in for the app's backend, which can't be had here: an in-process server (the JDK's
// com.sun.net.httpserver) that answers only from what its caller puts into it and records each
// POST for its caller to read back.
package com.ellenia.direto.webview

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendStub(port: Int = 0) {

    class Call(val path: String, val query: String?, val body: String, val headers: Map<String, String?>)

    /** JSON of each brand by its name, and of each store by "brand/storeId". */
    val brands = mutableMapOf<String, String>()
    val stores = mutableMapOf<String, String>()

    private val calls = LinkedBlockingQueue<Call>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = when {
                exchange.requestMethod == "GET" -> when {
                    path.endsWith("/basic_info") -> brands[path.removeSurrounding("/", "/basic_info")]
                    path.endsWith("/basic-info") -> stores[path.removeSurrounding("/", "/basic-info")]
                    else -> null
                }
                path == "/auth_cookie" -> body.split('&').map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == "jwt" && it.getOrNull(1).orEmpty().isNotEmpty() }
                    ?.let { exchange.responseHeaders.add("Set-Cookie", "session=${UUID.randomUUID()}; Path=/"); "" }
                else -> "".also {
                    val headers = listOf("X-User-Token", "X-Android-Id", "X-App-Version")
                    calls += Call(path, exchange.requestURI.rawQuery, body, headers.associateWith { exchange.requestHeaders.getFirst(it) })
                }
            }
            val bytes = answer.orEmpty().toByteArray()
            val status = if (answer != null) 200 else if (path == "/auth_cookie") 401 else 404
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** The next recorded call, or null when none comes within the given seconds. */
    fun next(seconds: Long = 10): Call? = calls.poll(seconds, TimeUnit.SECONDS)

    fun stop() = server.stop(0)
}
