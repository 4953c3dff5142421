// Stand-in for the app's outside servers: one HTTPS server on 127.0.0.1:443 that answers, by Host
// header and path, for the licence server, the app backend, the update server, the notification
// server and the Google People API. The JVM reaches it through the hosts file and trust store that
// stubs/build-stubs.sh makes.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.time.Instant
import java.util.Collections
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServers {
    val stubsDir: File get() = File(System.getProperty("stubs.dir") ?: "target/stubs")
    val dataDir: File get() = File(System.getProperty("stubs.data") ?: "stubs/data")

    val licence = LicenceServer()
    val backend = AppBackend()
    val updates = UpdateServer()
    val notifications = NotificationServer()
    val people = PeopleServer()

    /** Every request answered, in order, as "<status> <method> <host><path>". */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private val handler = HttpHandler { exchange -> serve(Call(exchange)) }

    /**
     * Binds once per JVM. Robolectric loads this class once per sandbox, so the server is kept in the
     * system properties and a later sandbox points it at its own handler (and so its own state).
     */
    @Synchronized
    fun start() {
        val properties = System.getProperties()
        val running = properties[SERVER_KEY] as? HttpsServer
        if (running != null) {
            if (properties[OWNER_KEY] !== this) {
                running.removeContext("/")
                running.createContext("/", handler)
                properties[OWNER_KEY] = this
            }
            return
        }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/", handler)
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-servers").apply { isDaemon = true } }
        server.start()
        properties[SERVER_KEY] = server
        properties[OWNER_KEY] = this
    }

    /** Closes the port until the next start(), as if the servers could not be reached. */
    @Synchronized
    fun stop() {
        (System.getProperties().remove(SERVER_KEY) as? HttpsServer)?.stop(0)
    }

    /** Forgets every stand-in's state, back to what its data says. */
    fun reset() {
        requests.clear()
        backend.reset()
        updates.reset()
        notifications.reset()
        people.reset()
    }

    private fun sslContext(): SSLContext {
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        File(stubsDir, "keystore.p12").inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        // Robolectric puts Conscrypt first; the JDK's own server TLS fails inside its JVM.
        val context = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
        else SSLContext.getInstance("TLS")
        context.init(keys.keyManagers, null, null)
        return context
    }

    private fun serve(call: Call) {
        try {
            val path = call.path
            when (call.host) {
                "license.toolvault.example" -> licence.handle(call, path.removePrefix("/api/mobile-tool/licenses"))
                "license.extractor-service.example", "api.vendor.example" ->
                    backend.handle(call, path.removePrefix("/api/mobile-tool"))
                "license.appvendor.example" -> updates.handle(call, path.removePrefix("/api/mobile-tool/app-updates"))
                "api.notify-host.example" -> notifications.handle(call, path.removePrefix("/api/mobile-tool/notifications"))
                "people.googleapis.com" -> people.handle(call, path.removePrefix("/v1"))
                else -> call.notFound()
            }
        } catch (error: Throwable) {
            runCatching { call.json(500, JSONObject().put("error_code", "SERVER_ERROR").put("message", error.toString())) }
        } finally {
            call.exchange.close()
        }
    }

    internal fun readData(name: String): JSONObject = JSONObject(File(dataDir, name).readText())

    private const val SERVER_KEY = "stubs.server"
    private const val OWNER_KEY = "stubs.server.owner"
}

/** One request: its parts, and the ways the stand-ins answer it. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.ifBlank { null }
    val text: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** The JSON body, or null when it is not a JSON object. */
    fun body(): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

    fun json(status: Int, body: JSONObject, headers: Map<String, String> = emptyMap()) =
        bytes(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

    fun bytes(status: Int, data: ByteArray, type: String, headers: Map<String, String> = emptyMap()) {
        StubServers.requests += "$status $method $host$path"
        exchange.responseHeaders.set("Content-Type", type)
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) }
    }

    fun notFound() = json(404, JSONObject().put("error_code", "NOT_FOUND").put("message", "No route for $method $host$path"))

    fun methodNotAllowed() = json(405, JSONObject().put("error_code", "METHOD_NOT_ALLOWED").put("message", "$method not allowed"))

    /** A 422 naming the fields that are missing, in the shape MobileAppApi reads. */
    fun missing(fields: List<String>) = json(
        422,
        JSONObject().put("error_code", "VALIDATION_ERROR").put("message", "Missing: ${fields.joinToString()}")
            .put("errors", JSONObject().apply { fields.forEach { put(it, JSONArray().put("The $it field is required.")) } }),
    )
}

internal fun now(): String = Instant.now().toString()

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key).trim()
