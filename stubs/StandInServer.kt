// STAND-IN: a small replacement for the app's backend, which can't be had here. It is an HTTP server
// on loopback (JDK com.sun.net.httpserver) serving the endpoints ApiClient calls, with its state in
// memory. Not part of the app: it is compiled with the tests and started in-process by them.
package ir.belrivel.notes.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.belrivel.notes.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The stand-in backend. [start] listens on 127.0.0.1 at the port of BuildConfig.BASE_URL (8787 by
 * default) with fresh state, [stop] ends it, [reset] drops all state. Calls that only the stand-in
 * has (to post messages, send gifts, mark payments paid …) live under `/stub/`, a path the app never
 * calls; tests reach them in-process through [stub].
 */
object StandInServer {
    /**
     * How long a take transcribes (or a note regenerates / makes its jozve) before it settles. It is
     * read on each call, so a test may hold work with a long time and release it with 0.
     */
    @Volatile var processingMs = 1500L
    /** Bytes per direct-upload part. */
    @Volatile var partSize = 5L * 1024 * 1024

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    internal val lock = Any()
    internal var world = World()

    val defaultPort: Int get() = URI(BuildConfig.BASE_URL).port.takeIf { it > 0 } ?: 8787

    @Synchronized
    fun start(port: Int = defaultPort): StandInServer {
        if (server != null) return this
        reset()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    fun reset() = synchronized(lock) { world = World() }

    /** A stand-in-only call made in-process: POST with [body], or GET without. Throws [Fail]. */
    fun stub(path: String, body: JSONObject? = null): JSONObject {
        val q = path.substringAfter('?', "")
        val call = Call(if (body == null) "GET" else "POST", path.substringBefore('?'), q, emptyMap(),
            body?.toString()?.toByteArray() ?: ByteArray(0), "application/json", "http://127.0.0.1:$defaultPort/")
        return JSONObject(synchronized(lock) { dispatch(call) }.body.ifBlank { "{}" })
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes()
            val h = ex.requestHeaders
            // The raw target: a path like "//v1/me" would otherwise read "v1" as a host.
            val target = ex.requestURI.toString()
            val call = Call(ex.requestMethod, target.substringBefore('?'), target.substringAfter('?', ""),
                h.entries.associate { it.key.lowercase() to it.value.first() }, body,
                h.getFirst("Content-Type") ?: "", "http://${h.getFirst("Host") ?: "127.0.0.1:$defaultPort"}/")
            synchronized(lock) { dispatch(call) }
        } catch (f: Fail) {
            f.reply()
        } catch (e: Exception) {
            Reply(500, JSONObject().put("error", "internal").put("message", e.toString()).toString())
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private val routes: List<Route> by lazy { accountRoutes() + noteRoutes() }

    internal fun dispatch(c: Call): Reply {
        world.settle()
        for (r in routes) {
            if (r.method != c.method) continue
            val m = r.path.matchEntire(c.path) ?: continue
            c.params = m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            if (c.path.startsWith("/v1/") && c.path !in PUBLIC) c.account
            return when (val out = r.handler(c)) {
                is Reply -> out
                is JSONObject -> Reply(200, out.toString())
                else -> Reply(200, "{}")
            }
        }
        throw Fail(404, "not_found", "no route ${c.method} ${c.path}")
    }

    /** The only /v1/ calls made without a bearer token. */
    private val PUBLIC = setOf("/v1/auth/request-otp", "/v1/auth/verify-otp", "/v1/payments/catalog", "/v1/app/version")

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: defaultPort)
        println("[stand-in] backend listening on http://127.0.0.1:${server!!.address.port}/")
        Thread.currentThread().join()
    }
}

/** One request: method, path (slashes collapsed), query, headers (lower-case names), body. */
class Call(
    val method: String, rawPath: String, rawQuery: String, val headers: Map<String, String>,
    val body: ByteArray, val contentType: String, val base: String,
) {
    val path = rawPath.replace(Regex("/+"), "/")
    val query: Map<String, String> = rawQuery.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
    var params: List<String> = emptyList()
    val json: JSONObject by lazy {
        val t = String(body, Charsets.UTF_8)
        if (t.isBlank() || !contentType.contains("json")) JSONObject()
        else runCatching { JSONObject(t) }.getOrElse { throw Fail(400, "bad_json", "body is not JSON") }
    }
    /** multipart/form-data fields: name to (file name or null, bytes). */
    val form: Map<String, Pair<String?, ByteArray>> by lazy { multipart(this) }
    val isMultipart get() = contentType.startsWith("multipart/form-data")
    fun field(name: String): String? = if (isMultipart) form[name]?.second?.toString(Charsets.UTF_8)
        else json.optNullable(name)

    /** The signed-in account of the bearer token; 401 otherwise. */
    val account: Account by lazy {
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val id = StandInServer.world.tokens[token] ?: throw Fail(401, "unauthorized", "sign in again")
        StandInServer.world.accounts.getValue(id)
    }
}

class Reply(val status: Int, val body: String, val type: String = "application/json; charset=utf-8")

/** A non-2xx answer: {error, message, …extra}. */
class Fail(val status: Int, val code: String, message: String, val extra: JSONObject = JSONObject()) :
    RuntimeException(message) {
    fun reply() = Reply(status, extra.put("error", code).put("message", message).toString())
}

class Route(val method: String, val path: Regex, val handler: (Call) -> Any?)

/** Builds routes from patterns where `{}` is one path segment. */
class Routes {
    val list = mutableListOf<Route>()
    fun on(method: String, pattern: String, h: (Call) -> Any?) {
        list += Route(method, Regex(pattern.replace("{}", "([^/]+)")), h)
    }
}

private fun multipart(c: Call): Map<String, Pair<String?, ByteArray>> {
    val boundary = c.contentType.substringAfter("boundary=", "").trim('"')
    if (!c.isMultipart || boundary.isEmpty()) return emptyMap()
    // ISO-8859-1 maps each byte to one char, so the file bytes survive the split unchanged.
    val text = String(c.body, Charsets.ISO_8859_1)
    val out = LinkedHashMap<String, Pair<String?, ByteArray>>()
    for (part in text.split("--$boundary").drop(1)) {
        if (part.startsWith("--")) break
        val head = part.substringBefore("\r\n\r\n")
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        out[name] = file to content.toByteArray(Charsets.ISO_8859_1)
    }
    return out
}

internal fun now() = System.currentTimeMillis()
internal fun rfc(ms: Long?): Any = ms?.let { Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS).toString() } ?: JSONObject.NULL
internal fun token() = UUID.randomUUID().toString().replace("-", "")
internal fun JSONObject.optNullable(k: String): String? = if (isNull(k)) null else optString(k)
internal fun JSONArray?.strings(): List<String> = this?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
internal fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
internal fun <T> List<T>.json(f: (T) -> Any) = JSONArray().also { a -> forEach { a.put(f(it)) } }
internal fun need(ok: Boolean, status: Int, code: String, message: String, extra: JSONObject = JSONObject()) {
    if (!ok) throw Fail(status, code, message, extra)
}

/** All the stand-in's state; [StandInServer.reset] replaces it with a fresh one. */
class World {
    private var seq = 0
    fun id(prefix: String) = "${prefix}_${++seq}"

    val otps = HashMap<String, Pair<String, Long>>()          // phone to (code, expiry)
    val tokens = HashMap<String?, String>()                   // bearer token to account id
    val accounts = LinkedHashMap<String, Account>()
    val payments = LinkedHashMap<String, Payment>()
    val gifts = LinkedHashMap<String, Gift>()
    val messages = LinkedHashMap<String, Message>()
    var version: JSONObject = JSONObject().put("update", "none")

    val notes = LinkedHashMap<String, Note>()
    val uploads = LinkedHashMap<String, Upload>()
    val transcriptions = LinkedHashMap<String, Transcription>()
    val templates = LinkedHashMap<String, Template>().apply { builtins().forEach { put(it.id, it) } }
    val collections = LinkedHashMap<String, Collection>()
    val tasks = LinkedHashMap<String, Task>()
    val published = HashMap<String, String>()                 // slug to note or collection id

    /** Finishes the work (transcription, regeneration, jozve) whose time has come. */
    fun settle() {
        val due = now() - StandInServer.processingMs
        notes.values.filter { it.work != null && it.workSince <= due }.forEach { n -> n.work?.invoke(); n.work = null }
    }
}
