// Stand-in for the app's backend (not available): an HTTP server on 127.0.0.1 answering the app's API, OAuth/Token, Google Directions/Geocoding, the card token, images and pages.
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The error codes the app knows (Constans.ERROR_CODE). */
object ErrorCode {
    const val MAINTENANCE = "E00090"
    const val INTERFACE = "F00091"
    const val ITEM = "F00092"
    const val OTHER = "E00099"
    const val NO_DATA = "G00010"
    const val OUT_OF_AREA = "G00032"
    const val DISPATCH_PROHIBITED = "G00034"
    const val TACPO = "G00102"
}

/** An API call that fails: answered with HTTP 200, success=false, this code and [response] (e.g. G00034's display texts). */
class ApiError(val code: String, val response: Any? = null) : Exception(code)

/** USER: a token from the password or refresh grant; ANY: that or a client-credentials token. */
enum class Auth { USER, ANY }

/** One api/... endpoint: its name (the last part of the path), the token it needs and its handler. */
class Route(val name: String, val auth: Auth, val checksAppKey: Boolean = true, val handler: (ApiCall) -> Any?)

/** A call in progress: [req] is the request object inside the body's wrapper key. */
class ApiCall(val req: JsonNode, val token: Token, val state: BackendState) {
    val user: User get() = token.userId?.let { state.users[it] } ?: throw ApiError(ErrorCode.INTERFACE)
    val device: Device get() = state.devices[text("appKey")] ?: throw ApiError(ErrorCode.ITEM)

    fun optText(name: String): String? = req.path(name).textOrNull()
    fun text(name: String): String = optText(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(ErrorCode.ITEM)
    fun optInt(name: String): Int? = req.path(name).let { if (it.isNumber) it.asInt() else it.textOrNull()?.toIntOrNull() }
}

/** What goes back over HTTP. "{base}" in JSON and HTML bodies becomes the server's address. */
class Answer(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, value: Any?, vararg headers: Pair<String, String>) =
            Answer(status, "application/json; charset=UTF-8", Json.mapper.writeValueAsBytes(value), headers.toMap())

        fun text(status: Int, text: String, type: String = "text/plain; charset=UTF-8") = Answer(status, type, text.toByteArray())

        fun html(status: Int, html: String) = text(status, html, "text/html; charset=UTF-8")
    }
}

class BackendServer(private val requestedPort: Int = DEFAULT_PORT, seed: JsonNode = Seed.load()) {
    companion object {
        const val DEFAULT_PORT = 8765
    }

    val state = BackendState(seed)
    private val accounts = AccountApi(this)
    private val master = MasterApi(this)
    private val maps = MapsApi(this)
    private val files = StaticApi(this)
    private val notices = NoticeApi(this)
    val taxi = TaxiApi(this)
    val payment = PaymentApi(this)
    val hire = HireApi(this)
    val favorites = FavoriteApi(this)
    val airport = AirportApi(this)
    private val routes: Map<String, Route> = (accounts.routes + master.routes + notices.routes + taxi.routes + payment.routes + hire.routes + favorites.routes + airport.routes).associateBy { it.name.lowercase() }

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): BackendServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
        executor?.shutdownNow()
        executor = null
    }

    // ---- for tests and the start's host; each reads or changes the state under its lock ----

    fun <T> withState(block: (BackendState) -> T): T = synchronized(state) { block(state) }

    /** The last SMS code sent to [phone] (as the app sent the number, e.g. "09012345678"). */
    fun latestSmsCode(phone: String): String? = withState { s -> s.smsSent.lastOrNull { it.phone == phone }?.code }

    fun latestMail(to: String): Mail? = withState { s -> s.mails.lastOrNull { it.to.equals(to, ignoreCase = true) } }

    /** Expires the access tokens of [userId], or all access tokens; the next call with one gets 401. */
    fun expireTokens(userId: Int? = null) = withState { s ->
        s.tokens.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = 0 }
    }

    /** Also expires the refresh tokens, so the app's refresh fails too. */
    fun expireRefreshTokens(userId: Int? = null) = withState { s ->
        s.refreshTokens.values.filter { userId == null || it.userId == userId }.forEach { it.expiresAt = 0 }
    }

    fun expireSmsCodes() = withState { s -> s.smsCodes.values.forEach { it.expiresAt = 0 } }

    var requiredMinAppVersion: String?
        get() = withState { it.requiredMinAppVersion }
        set(value) = withState { it.requiredMinAppVersion = value }
    var tokenLifetimeSeconds: Long
        get() = withState { it.tokenLifetimeSeconds }
        set(value) = withState { it.tokenLifetimeSeconds = value }
    var smsCodeLifetimeSeconds: Long
        get() = withState { it.smsCodeLifetimeSeconds }
        set(value) = withState { it.smsCodeLifetimeSeconds = value }
    var maintenance: Boolean
        get() = withState { it.maintenance }
        set(value) = withState { it.maintenance = value }

    fun user(userId: Int): User? = withState { it.users[userId] }
    fun userByEmail(email: String): User? = withState { it.userByEmail(email) }
    fun userByPhone(phone: String): User? = withState { s -> s.users.values.lastOrNull { it.phoneNumber == phone } }

    /** Adds a registered user (phone confirmed, terms agreed unless told otherwise) for returning-user tests. */
    fun addUser(phone: String, passengerName: String, email: String? = null, password: String? = null,
                agreedTerms: Boolean = true): User = withState { s ->
        s.addUser(User(s.nextUserId()).apply {
            phoneCountryCode = "81"
            phoneNumber = phone
            phoneVerified = true
            this.passengerName = passengerName
            this.email = email
            emailVerified = email != null
            this.password = password
            if (agreedTerms) preferences["ServiceAgreedDate"] = s.termsUpdatedDate
        })
    }

    /** What a device of a signed-in [userId] holds: an app key bound to the user, a user token and a refresh token. */
    class Session(val appKey: String, val userToken: String, val refreshToken: String)

    fun signIn(userId: Int, deviceName: String = "0123456789abcdef"): Session = withState { s ->
        val device = s.devices.values.firstOrNull { it.deviceName == deviceName } ?: Device(s.randomHex(16), deviceName)
        s.devices[device.appKey] = device.also { it.userId = userId }
        Session(device.appKey, s.issueToken(userId).value, s.issueRefreshToken(userId).value)
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            // "//api/v1/X" (BASE_URL + "/api/...") parses as a URI with authority "api": put it back into the path.
            val uri = ex.requestURI
            val rawPath = if (uri.scheme == null && uri.rawAuthority != null) "/${uri.rawAuthority}${uri.rawPath ?: ""}" else uri.rawPath ?: ""
            val path = rawPath.replace(Regex("/+"), "/").trimStart('/')
            val answer = synchronized(state) { dispatch(ex, path) }
            send(ex, answer)
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { send(ex, Answer.text(500, e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange, path: String): Answer {
        val method = ex.requestMethod.uppercase()
        val query = parseForm(ex.requestURI.rawQuery ?: "")
        return when {
            method == "POST" && path.equals("OAuth/Token", ignoreCase = true) ->
                accounts.token(parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8)), ex.requestHeaders.getFirst("Authorization"))
            method == "POST" && path.startsWith("api/", ignoreCase = true) -> api(ex, path.substringAfterLast('/'))
            method != "GET" -> Answer.text(405, "method not allowed")
            path == "maps/api/directions/json" -> Answer.json(200, maps.directions(query))
            path == "maps/api/geocode/json" -> Answer.json(200, maps.geocode(query))
            path.equals("mpn/GetToken", ignoreCase = true) -> files.cardToken(query)
            path.equals("mpn/Register", ignoreCase = true) -> payment.registrationPage(query)
            path.startsWith("images/") -> files.image(path)
            path.startsWith("mail/") -> accounts.mailLink(path.removePrefix("mail/"), query)
            path.startsWith("Pages/ModelCourse/") -> hire.modelCoursePage(path)
            else -> files.page(path)
        }
    }

    private fun api(ex: HttpExchange, name: String): Answer {
        val route = routes[name.lowercase()] ?: return Answer.text(404, "no such API: $name")
        val bearer = ex.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val token = bearer?.let(state::validToken)?.takeIf { t -> t.userId == null || state.users.containsKey(t.userId) }
            ?: return Answer.json(401, mapOf("error" to "invalid_token"), "WWW-Authenticate" to "Bearer")
        val body = runCatching { Json.mapper.readTree(ex.requestBody) }.getOrNull()
        val answer = try {
            if (state.maintenance) throw ApiError(ErrorCode.MAINTENANCE)
            if (route.auth == Auth.USER && token.userId == null) throw ApiError(ErrorCode.INTERFACE)
            // The wrapper key is the request's top-level property (getUser, registerPhoneNumber, PurgeRefreshToken ...).
            val req = body?.fields()?.asSequence()?.firstOrNull { it.key.equals(route.name, ignoreCase = true) }?.value
                ?.takeIf { it.isObject } ?: throw ApiError(ErrorCode.INTERFACE)
            val call = ApiCall(req, token, state)
            call.optText("appCompanyCode")?.let { if (it != state.appCompanyCode) throw ApiError(ErrorCode.ITEM) }
            if (route.checksAppKey && req.has("appKey")) call.device.also { d -> token.userId?.let { d.userId = it } }
            success(route.handler(call))
        } catch (e: ApiError) {
            failure(e.code, e.response)
        }
        return Answer.json(200, answer)
    }

    private fun success(response: Any?) =
        linkedMapOf("success" to true, "errorCode" to null, "errorMessage" to null, "response" to response)

    private fun failure(code: String, response: Any? = null) =
        linkedMapOf("success" to false, "errorCode" to code, "errorMessage" to state.errorMessage(code), "response" to response)

    private fun send(ex: HttpExchange, answer: Answer) {
        val bytes = if (answer.contentType.startsWith("application/json") || answer.contentType.startsWith("text/html"))
            String(answer.body, Charsets.UTF_8).replace("{base}", baseUrl).toByteArray() else answer.body
        ex.responseHeaders.set("Content-Type", answer.contentType)
        answer.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** Decodes a query string or form body ("%5F" and "+" included); a later value of a name wins. */
fun parseForm(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
    val (k, v) = if ('=' in it) it.substringBefore('=') to it.substringAfter('=') else it to ""
    decode(k) to decode(v)
}

private fun decode(s: String): String = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)

/** Runs the stand-in on its own: `BackendServerKt [port]`. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: BackendServer.DEFAULT_PORT).start()
    println("Backend stand-in on ${server.baseUrl}")
    Thread.currentThread().join()
}
