// Backend stand-in: the app's API server can't be had here, so this small in-memory server takes
// its place on this machine. This file is the core: the HTTP server, routing by verb and path
// pattern, JSON in and out, bearer-token auth, X-Garvira-Count paging, HEAD and `PUT batch`.
// Each area adds its endpoints in a file of its own (AuthRoutes.kt, CatalogueRoutes.kt, ...).
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs one endpoint: reads what it needs from the call, answers a [Reply] or throws [ApiError]. */
typealias Handler = (Call) -> Reply

/**
 * An error answered in the API's shape, `{"status": 403, "error": "Invalid token", "code": ...,
 * "field": ...}`: app.network.ApiException reads "code" and "field" and keeps the other keys
 * (such as "error") as extras.
 */
class ApiError(
    val status: Int,
    message: String,
    val code: String? = null,
    val field: String? = null,
) : RuntimeException(message) {
    fun json(): Map<String, Any?> =
        linkedMapOf("status" to status, "error" to message, "code" to code, "field" to field)

    companion object {
        /** The 403 that DragonstoneRequest turns into a logout. */
        fun invalidToken() = ApiError(403, "Invalid token")
        fun notFound(what: String) = ApiError(404, "$what not found")
        fun badRequest(message: String) = ApiError(400, message)
    }
}

/**
 * What an endpoint answers: a JSON body (any Gson-serialisable value), raw bytes, nothing, or a
 * [stream] that writes the body as it goes (server-sent events), outside the lock on the state.
 */
class Reply(
    val status: Int = 200,
    val body: Any? = null,
    val headers: Map<String, String> = emptyMap(),
    val bytes: ByteArray? = null,
    val contentType: String = "application/json; charset=utf-8",
    val stream: ((OutputStream) -> Unit)? = null,
) {
    companion object {
        fun ok(body: Any?) = Reply(200, body)
        fun noContent() = Reply(204)
        fun bytes(bytes: ByteArray, contentType: String) = Reply(200, bytes = bytes, contentType = contentType)
    }
}

/** One request as a handler sees it: path parameters decoded, query values listed per name. */
class Call(
    val server: BackendServer,
    val method: String,
    val path: String,
    val params: Map<String, String>,
    private val queryValues: Map<String, List<String>>,
    private val headers: Map<String, String>,
    val body: String,
    /** The request body as it came (an uploaded picture). */
    val bodyBytes: ByteArray = body.toByteArray(),
) {
    val state: ServerState get() = server.state

    /** The server's root URL, ending with "/", for links in answers (cover images). */
    val baseUrl: String get() = server.url

    fun param(name: String): String = params.getValue(name)
    fun query(name: String): String? = queryValues[name]?.firstOrNull()
    fun queryList(name: String): List<String> = queryValues[name].orEmpty()
    fun header(name: String): String? = headers[name.lowercase()]

    /** The bearer token of the Authorization header (app.network.interceptors.AuthInterceptor). */
    val token: String? get() = header("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    /** The signed-in user; null without a token; an unknown or revoked token is a 403 "Invalid token". */
    val user: StoredUser?
        get() = token?.let { state.userForToken(it) ?: throw ApiError.invalidToken() }?.let { actor ->
            // An admin acts as another user with the switch-user header (SwitchUserInterceptor).
            header("X-Garvira-Switch-User")?.takeIf { actor.admin }?.let { state.users[it] ?: throw ApiError.notFound("User") } ?: actor
        }

    /** For calls that need a user: no valid token is the 403 "Invalid token". */
    fun requireUser(): StoredUser = user ?: throw ApiError.invalidToken()

    /** The request body as a JSON object; a missing or malformed body is a 400. */
    fun json(): JsonObject = parseJson(body).takeIf { it.isJsonObject }?.asJsonObject
        ?: throw ApiError.badRequest("A JSON object body is expected")

    /**
     * Answers one page of [items] as the list endpoints do: `offset` and `limit` from the query,
     * and the whole count in X-Garvira-Count ("eq N", read by RelativeCount.fromXGarviraCount).
     */
    fun page(items: List<Any?>): Reply {
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query("limit")?.toIntOrNull()?.coerceAtLeast(0) ?: items.size
        return Reply(200, items.drop(offset).take(limit), mapOf(COUNT_HEADER to "eq ${items.size}"))
    }
}

fun JsonObject.string(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString

private fun parseJson(text: String): JsonElement = try {
    JsonParser.parseString(text)
} catch (e: JsonParseException) {
    throw ApiError.badRequest("Malformed JSON: ${e.message}")
}

const val COUNT_HEADER = "X-Garvira-Count"

/** The endpoint table: verb + path pattern ("users/{id}", "reader/translations/{in}:{out}"). */
class Routes {
    private class Route(val method: String, val pattern: String, val handler: Handler) {
        val names = Regex("\\{([^}]+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex(pattern.split(Regex("\\{[^}]+}")).joinToString("([^/]+)") { Regex.escape(it) })
        // Literal segments win over parameters, so "forms/lookup" is taken before "forms/{id}".
        val literalSegments = pattern.split('/').count { '{' !in it }
    }

    private val routes = mutableListOf<Route>()

    /** A pattern is written as the client declares it; a leading "/" and a "?..." part are dropped. */
    fun add(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trimStart('/').substringBefore('?'), handler)
    }

    fun get(pattern: String, handler: Handler) = add("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = add("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = add("PUT", pattern, handler)
    fun patch(pattern: String, handler: Handler) = add("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Handler) = add("DELETE", pattern, handler)
    fun head(pattern: String, handler: Handler) = add("HEAD", pattern, handler)

    /** The best route for a method and a raw path, with its path parameters still encoded. */
    fun find(method: String, rawPath: String): Pair<Handler, Map<String, String>>? = routes
        .filter { it.method == method }
        .mapNotNull { route -> route.regex.matchEntire(rawPath)?.let { route to it } }
        .maxByOrNull { it.first.literalSegments }
        ?.let { (route, match) -> route.handler to route.names.zip(match.groupValues.drop(1)).toMap() }
}

/**
 * The server. `BackendServer.start()` listens on a free port of 127.0.0.1; [url] is its root
 * ("http://127.0.0.1:PORT/"), which every path of the client resolves against; [state] holds
 * what it stores and the hooks tests use to set it.
 */
class BackendServer private constructor(state: ServerState) : Closeable {
    /** What the stand-in stores; [reset] starts it afresh (one server can serve several tests). */
    @Volatile var state: ServerState = state
        private set

    fun reset() {
        state = ServerState()
    }

    private val gson = Gson()
    private val routes = Routes().apply {
        put("batch", ::batch)
        // One line per area file.
        authRoutes()
        catalogueRoutes()
        feedRoutes()
        libraryRoutes()
        bookRoutes()
        readerRoutes()
        annotationRoutes()
        dictionaryRoutes()
        audioRoutes()
        groupRoutes()
        courseRoutes()
        profileRoutes()
        notificationRoutes()
        purchaseRoutes()
        statsRoutes()
        accountRoutes()
        deviceRoutes()
        // The Twitter API's stand-in (SignInProviders.kt), under "twitter/".
        twitterRoutes()
    }
    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService

    lateinit var url: String
        private set

    companion object {
        fun start(port: Int = 0, state: ServerState = ServerState()): BackendServer =
            BackendServer(state).apply { listen(port) }

        /** One server for a whole test run (each test starts it afresh with [reset]). */
        val shared: BackendServer by lazy { start() }
    }

    private fun listen(port: Int) {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        url = "http://127.0.0.1:${http.address.port}/"
    }

    override fun close() {
        http.stop(0)
        executor.shutdownNow()
    }

    fun stop() = close()

    private fun respond(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val headers = exchange.requestHeaders.entries
            .associate { (name, values) -> name.lowercase() to values.firstOrNull().orEmpty() }
        val uri = exchange.requestURI
        val received = exchange.requestBody.readBytes()
        val reply = state.checkClient(headers) ?: dispatch(method, uri.rawPath, uri.rawQuery, headers, received.toString(Charsets.UTF_8), received)
        state.clientPolicy.deprecatedAt?.let { exchange.responseHeaders.set("X-Garvira-Deprecated", it.toString()) }
        reply.stream?.let { stream ->
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, 0)
            try {
                stream(exchange.responseBody)
            } catch (e: IOException) {
                // the client went away
            }
            return
        }

        val bytes = reply.bytes ?: reply.body?.let { gson.toJson(it).toByteArray(Charsets.UTF_8) }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (bytes != null) exchange.responseHeaders.set("Content-Type", reply.contentType)
        if (bytes == null || method == "HEAD") {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /**
     * Runs one request against the routes. A HEAD without a route of its own runs the GET and
     * keeps its status and headers (counts). Handlers run one at a time, so state needs no locks.
     */
    fun dispatch(method: String, rawPath: String, rawQuery: String?, headers: Map<String, String>, body: String, bodyBytes: ByteArray = body.toByteArray()): Reply {
        val path = rawPath.trimStart('/')
        val found = routes.find(method, path)
            ?: (if (method == "HEAD") routes.find("GET", path) else null)
            ?: return errorReply(ApiError(404, "The stand-in has no endpoint $method /$path"))
        val (handler, rawParams) = found
        val call = Call(this, method, path, rawParams.mapValues { decode(it.value) }, parseQuery(rawQuery), headers, body, bodyBytes)
        return try {
            synchronized(state) { handler(call) }
        } catch (e: ApiError) {
            errorReply(e)
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(ApiError(500, "Stand-in failure: $e"))
        }
    }

    private fun errorReply(error: ApiError) = Reply(error.status, error.json())

    /**
     * `PUT batch`: the body is a list of `{"method": "GET", "path": "/forms/ID?q=..."}` (the
     * client's network.models.Batch); each runs against the same routes with the outer headers,
     * and the answer lists `{"status", "headers", "body"}` in request order, as
     * BatchResponseItem's adapter reads it (an error's body is the error JSON).
     */
    private fun batch(call: Call): Reply {
        val requests = parseJson(call.body).takeIf { it.isJsonArray }?.asJsonArray
            ?: throw ApiError.badRequest("A JSON list of requests is expected")
        val outerHeaders = listOf("authorization", "x-garvira-reader-reading-context", "accept-language")
            .mapNotNull { name -> call.header(name)?.let { name to it } }.toMap()
        return Reply.ok(requests.map { element ->
            val request = element.asJsonObject
            val method = request.string("method")?.uppercase() ?: throw ApiError.badRequest("A batch request needs a method")
            val target = request.string("path") ?: throw ApiError.badRequest("A batch request needs a path")
            val reply = dispatch(method, target.substringBefore('?'), target.substringAfter('?', "").ifEmpty { null }, outerHeaders, "")
            linkedMapOf(
                "status" to reply.status,
                "headers" to reply.headers,
                "body" to reply.body?.takeIf { method != "HEAD" }?.let { gson.toJsonTree(it) },
            )
        })
    }

    private fun parseQuery(rawQuery: String?): Map<String, List<String>> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { pair -> URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8) }
            .groupBy({ it.first }, { it.second })

    // A path keeps "+" as it is; only percent escapes are decoded.
    private fun decode(raw: String): String = URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8)
}

/** The start command: serves on the port given (a free one by default) until stopped. */
fun main(args: Array<String>) {
    val server = BackendServer.start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in listening at ${server.url}")
    Thread.currentThread().join()
}
