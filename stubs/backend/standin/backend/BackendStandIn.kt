/*
 * Backend stand-in: a small HTTP server for this machine that answers the app's own backend in
 * place of the one the code names and that can't be had. It serves the single endpoint
 * (`api.php?action=<name>`, the action in the query or in the JSON body) and the app's other own
 * paths (`auth/v1/token`, `auth/v1/signup`, `WhoCallerFamilyDirectory.php`, `version.json`,
 * `file.php`, `portal.html`, `feature_consent.php`), which AppConfig sends here once a setting names this server. Each
 * action reads the fields its caller in src/main/java sends, does the work on an in-memory store
 * of its own and answers in the form the caller parses. Sign-in, billing, the licence check, mail,
 * the voice helper and the partner coupons are plain stand-ins: billing answers unpaid (only test
 * code may mark an account paid, through [BackendHandle.setPaid]), the licence check always
 * refuses, and the others say that they are a stand-in. Plain http on loopback; nothing persists.
 * The outside services the app calls (weather, mail, map tiles, n8n, Gemini) are answered by
 * ThirdPartyStandIns, at the URLs [BackendHandle.thirdPartySettings] gives.
 *
 * Tests: `val backend = standin.backend.start()` then
 * `AppConfig.customApiUrl = backend.apiUrl`, and `backend.stop()` at the end.
 * Standalone: run [main] (`[port]`, default 8080) and start the app with
 * `-Dwhocaller.backendUrl=http://127.0.0.1:<port>/api.php`.
 */
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** One request as the handlers see it: the query and the body merged, and the caller's session. */
class Call(
    val store: Store,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JSONObject,
    val bearer: String?,
) {
    /** The session behind the bearer token, when the token is one this server issued. */
    val session: Session? get() = bearer?.let { store.sessions[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }

    /** The signed-in account, when there is one. */
    val account: Account? get() = session?.let { store.accounts[it.uid] }

    /** The first non-blank value among [keys], from the body first, then the query. */
    fun text(vararg keys: String): String {
        for (key in keys) {
            val value = body.opt(key)
            if (value != null && value != JSONObject.NULL && value !is JSONObject && value !is JSONArray) {
                val s = value.toString().trim()
                if (s.isNotEmpty()) return s
            }
            query[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return ""
    }

    fun number(key: String, default: Double = 0.0): Double = text(key).toDoubleOrNull() ?: default
    fun long(key: String, default: Long = 0L): Long = text(key).toDoubleOrNull()?.toLong() ?: default
    fun flag(key: String): Boolean = text(key).lowercase().let { it == "true" || it == "1" || it == "yes" }
    fun array(key: String): JSONArray = body.optJSONArray(key) ?: JSONArray()
    fun obj(key: String): JSONObject? = body.optJSONObject(key)

    /**
     * Whose data a request is about: the signed-in account's number, else the number, e-mail or
     * device id the caller sends under [keys] (in that order of preference).
     */
    fun owner(vararg keys: String): String {
        account?.let { acc -> ownerKey(acc.phone).ifEmpty { acc.email.lowercase() }.takeIf { it.isNotEmpty() }?.let { return it } }
        for (key in keys) ownerKey(text(key)).takeIf { it.isNotEmpty() }?.let { return it }
        return ""
    }
}

/** What a handler answers: a status, the body's bytes and their type. */
class Reply(val status: Int, val bytes: ByteArray, val type: String) {
    constructor(status: Int, body: String, type: String = "application/json; charset=utf-8") : this(status, body.toByteArray(Charsets.UTF_8), type)

    val body: String get() = String(bytes, Charsets.UTF_8)
}

/** `{success:true, …}` with [fields]. */
fun ok(vararg fields: Pair<String, Any?>): Reply = Reply(200, json("success" to true, *fields).toString())

/** `{success:false, error, …}`, with HTTP [status] (200 unless the caller reads the code). */
fun fail(error: String, status: Int = 200, vararg fields: Pair<String, Any?>): Reply =
    Reply(status, json("success" to false, "error" to error, "message" to error, *fields).toString())

/** A JSON object of [fields]; null values are left out. */
fun json(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().apply { fields.forEach { (k, v) -> if (v != null) put(k, v) } }

fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

/** A copy of [source] (a JSON object stored by the server), so a reply never shares the store's object. */
fun copyOf(source: JSONObject): JSONObject = JSONObject(source.toString())

/** The last ten digits of a number, so "+91 98765 43210" and "9876543210" are one key. */
fun phoneKey(raw: String): String = raw.filter(Char::isDigit).takeLast(10)

/** A number's key, or an e-mail (lower case), or the value as given. */
fun ownerKey(raw: String): String = when {
    raw.isBlank() -> ""
    raw.contains('@') -> raw.trim().lowercase()
    raw.any(Char::isDigit) && raw.all { it.isDigit() || it in "+-() " } -> phoneKey(raw)
    else -> raw.trim()
}

private val random = SecureRandom()

/** A random id of [length] letters and digits after [prefix]. */
fun newId(prefix: String, length: Int = 24): String {
    val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
    return prefix + (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The handle a test or [main] holds: where the server listens, and how to stop it. */
class BackendHandle internal constructor(private val server: HttpServer, val store: Store) {
    val port: Int get() = server.address.port

    /** The value for `AppConfig.customApiUrl`. */
    val apiUrl: String get() = "http://127.0.0.1:$port/api.php"

    /** The system properties that point the app's third-party calls here, by name. */
    val thirdPartySettings: Map<String, String> get() = ThirdPartyStandIns.settings("http://127.0.0.1:$port")

    fun stop() = server.stop(0)

    /**
     * Test-only: marks an account (number, e-mail or device id) as paid with [balanceInr] in its
     * wallet. No HTTP request can do this.
     */
    fun setPaid(account: String, balanceInr: Double) = synchronized(store) {
        store.billing.getOrPut(ownerKey(account)) { BillingAccount() }.apply { paid = true; balanceInr(balanceInr) }
    }
}

/** Every action the server answers, by name. */
private val actions: Map<String, (Call) -> Reply> =
    AccountActions.table + DirectoryActions.table + ProfileActions.table + FamilyActions.table +
        BusinessActions.table + BillingActions.table + OtherActions.table

/** Actions that read the bearer token themselves (or need none checked). */
private val ownTokenCheck = setOf("verify_cloud_session", "mint_cloud_session")

/** Starts the server on [port] (0: any free port) on the loopback address. */
fun start(port: Int = 0): BackendHandle {
    val store = Store()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
    server.createContext("/") { exchange -> answer(exchange, store) }
    server.start()
    store.baseUrl = "http://127.0.0.1:${server.address.port}"
    return BackendHandle(server, store)
}

/** Standalone start: `main([port])`; runs until the process ends. */
fun main(args: Array<String>) {
    val handle = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Backend stand-in listening: -Dwhocaller.backendUrl=${handle.apiUrl}")
    handle.thirdPartySettings.forEach { (name, url) -> println("  -D$name=$url") }
    Thread.currentThread().join()
}

private fun answer(exchange: HttpExchange, store: Store) {
    val reply = try {
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = parseForm(exchange.requestURI.rawQuery.orEmpty())
        val body = when {
            raw.trimStart().startsWith("{") -> runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            raw.contains('=') -> JSONObject().apply { parseForm(raw).forEach { (k, v) -> put(k, v) } }
            else -> JSONObject()
        }
        val bearer = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }
        val call = Call(store, exchange.requestMethod, exchange.requestURI.path, query, body, bearer)
        synchronized(store) { ThirdPartyStandIns.route(call, exchange.requestHeaders) ?: route(call) }
    } catch (e: Exception) {
        fail("The stand-in could not handle this request: ${e.javaClass.simpleName}", 500)
    }
    val bytes = reply.bytes
    exchange.responseHeaders.add("Content-Type", reply.type)
    exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

private fun route(call: Call): Reply {
    val path = call.path
    when {
        path.endsWith("/auth/v1/token") -> return AccountActions.passwordGrant(call)
        path.endsWith("/auth/v1/signup") -> return AccountActions.signUp(call)
        path.endsWith("version.json") -> return OtherActions.publishedRelease(call)
        path.endsWith("/file.php") || path.startsWith("/f/") -> return OtherActions.download(call)
        path.endsWith(".html") -> return OtherActions.page(call)
        path.endsWith("feature_consent.php") -> return OtherActions.consentPage(call)
    }
    val action = call.text("action")
    val handler = actions[action] ?: return fail("Invalid action: $action", 400)
    if (call.bearer != null && call.session == null && action !in ownTokenCheck) {
        return fail("Session required: the token is not one this server issued", 401)
    }
    return handler(call)
}

private fun parseForm(text: String): Map<String, String> =
    text.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore('=')
        val value = pair.substringAfter('=', "")
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
