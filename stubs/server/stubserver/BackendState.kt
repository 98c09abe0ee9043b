// Stand-in for the app's backend: its in-memory state (users, devices, tokens, SMS codes, mails, card tokens), filled from the seed file.
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.security.SecureRandom

/** Reads backend-seed.json from the class path, or from the source tree when it is not there. */
object Seed {
    const val RESOURCE = "/backend-seed.json"
    val FILES = listOf("stubs/server/data/backend-seed.json", "/work/main/stubs/server/data/backend-seed.json")

    fun load(): JsonNode {
        Seed::class.java.getResourceAsStream(RESOURCE)?.use { return Json.mapper.readTree(it) }
        val file = FILES.map(::File).firstOrNull { it.isFile } ?: error("backend-seed.json is neither on the class path nor in $FILES")
        return Json.mapper.readTree(file)
    }
}

object Json {
    val mapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
}

class User(val userId: Int) {
    var passengerName: String? = null
    var kanjiName: String? = null
    var englishName: String? = null
    var phoneCountryCode: String? = null
    var phoneNumber: String? = null
    var phoneVerified = false
    var email: String? = null
    var emailVerified = false
    var password: String? = null
    var gender: Int? = null
    var birthday: String? = null
    var userRank = 1
    var rankReason: String? = null
    var userRating: Double? = null
    var allowOrdering = true
    var tacpoNumber: String? = null
    /** Passwords handed out by RegisterPhoneNumber, for the password grant with username = userId. */
    val devicePasswords = mutableSetOf<String>()
    /** GetUserPreference / SetUserPreference, by key. */
    val preferences = mutableMapOf<String, String>()
    var failedLogins = 0
    var locked = false
}

class Device(val appKey: String, var deviceName: String) {
    var osType = 0
    var osVersion = ""
    var appType = ""
    var appVersion = ""
    var modelName = ""
    var fcmToken: String? = null
    var lat: Double? = null
    var lon: Double? = null
    /** The user whose token was last used with this app key. */
    var userId: Int? = null
}

/** An access token: bound to a user (password and refresh grants) or to no user (client credentials). */
class Token(val value: String, val userId: Int?, var expiresAt: Long)

class RefreshToken(val value: String, val userId: Int, var expiresAt: Long)

/** The code sent for a phone number that a user is confirming. */
class SmsCode(val userId: Int, val phone: String, val code: String, var expiresAt: Long)

class Sms(val phone: String, val text: String, val code: String)

class Mail(val to: String, val subject: String, val body: String, val link: String?)

class CardToken(val token: String, val last4: String, val expiry: String, val number: String = "")

class BackendState(val seed: JsonNode) {
    private val settings = seed.path("settings")
    val appCompanyCode: String = settings.path("appCompanyCode").asText("000001")
    var clientId: String = settings.path("clientId").asText()
    var clientSecret: String = settings.path("clientSecret").asText()
    var requiredMinAppVersion: String? = settings.path("requiredMinAppVersion").textOrNull()
    var termsUpdatedDate: String = settings.path("termsUpdatedDate").asText()
    val defaultCompanyCode: String = settings.path("defaultCompanyCode").asText("260001")
    var tokenLifetimeSeconds: Long = settings.path("tokenLifetimeSeconds").asLong(3600)
    var refreshTokenLifetimeSeconds: Long = settings.path("refreshTokenLifetimeSeconds").asLong(30L * 24 * 3600)
    var smsCodeLifetimeSeconds: Long = settings.path("smsCodeLifetimeSeconds").asLong(300)
    var maxFailedLogins: Int = settings.path("maxFailedLogins").asInt(5)
    var speedKmh: Double = settings.path("speedKmh").asDouble(30.0)
    /** While true every api/... call answers E00090 (maintenance). */
    var maintenance = false

    val users = linkedMapOf<Int, User>()
    val devices = linkedMapOf<String, Device>()
    val tokens = mutableMapOf<String, Token>()
    val refreshTokens = mutableMapOf<String, RefreshToken>()
    val smsCodes = mutableMapOf<Int, SmsCode>()
    val smsSent = mutableListOf<Sms>()
    val mails = mutableListOf<Mail>()
    /** One-use links sent by mail: token -> (user, what the link does). */
    val mailLinks = mutableMapOf<String, Pair<Int, String>>()
    val cardTokens = mutableMapOf<String, CardToken>()
    /** Notifications, opening notices, banners and pushes (NoticeApi). */
    val notices = NoticeState(seed.path("notices"), this)

    private val random = SecureRandom()

    init {
        seed.path("users").forEach { addUser(userFromSeed(it)) }
    }

    fun addUser(user: User): User = user.also { users[it.userId] = it }

    fun nextUserId(): Int = (users.keys.maxOrNull() ?: 1000) + 1

    fun userByEmail(email: String): User? = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun now(): Long = System.currentTimeMillis()

    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")

    fun errorMessage(code: String): String? =
        seed.path("errorMessages").firstOrNull { it.path("errorCode").asText() == code }?.path("errorMessage")?.textOrNull()

    fun issueToken(userId: Int?): Token =
        Token(randomHex(20), userId, now() + tokenLifetimeSeconds * 1000).also { tokens[it.value] = it }

    fun issueRefreshToken(userId: Int): RefreshToken =
        RefreshToken(randomHex(24), userId, now() + refreshTokenLifetimeSeconds * 1000).also { refreshTokens[it.value] = it }

    /** The token if it is known and not expired. */
    fun validToken(value: String): Token? = tokens[value]?.takeIf { it.expiresAt > now() }

    fun revokeUser(userId: Int) {
        tokens.values.removeIf { it.userId == userId }
        refreshTokens.values.removeIf { it.userId == userId }
        smsCodes.remove(userId)
    }

    /** Makes a new code for [phone], "sends" it (stdout), and remembers it for [user]. */
    fun sendSmsCode(user: User, phone: String): SmsCode {
        val code = SmsCode(user.userId, phone, randomDigits(4), now() + smsCodeLifetimeSeconds * 1000)
        smsCodes[user.userId] = code
        smsSent += Sms(phone, "${code.code} is your confirmation code.", code.code)
        println("SMS to $phone: ${code.code}")
        return code
    }

    /** Records a mail with a one-use link to this server (the link's path is [action]). */
    fun sendMail(user: User, to: String, subject: String, action: String, baseUrl: String): Mail {
        val key = randomHex(16)
        mailLinks[key] = user.userId to action
        val link = "${baseUrl}mail/$action?token=$key"
        val mail = Mail(to, subject, "$subject: $link", link)
        mails += mail
        println("Mail to $to: $subject: $link")
        return mail
    }

    private fun userFromSeed(n: JsonNode) = User(n.path("userId").asInt()).apply {
        passengerName = n.path("passengerName").textOrNull()
        kanjiName = n.path("kanjiName").textOrNull()
        englishName = n.path("englishName").textOrNull()
        phoneCountryCode = n.path("phoneCountryCode").textOrNull()
        phoneNumber = n.path("phoneNumber").textOrNull()
        phoneVerified = n.path("phoneNumberStatus").asBoolean(false)
        email = n.path("email").textOrNull()
        emailVerified = n.path("emailStatus").asBoolean(false)
        password = n.path("password").textOrNull()
        gender = n.path("gender").takeIf { it.isNumber }?.asInt()
        birthday = n.path("birthday").textOrNull()
        userRank = n.path("userRank").asInt(1)
        rankReason = n.path("rankReason").textOrNull()
        userRating = n.path("userRating").takeIf { it.isNumber }?.asDouble()
        allowOrdering = n.path("allowOrdering").asBoolean(true)
        tacpoNumber = n.path("tacpoNumber").textOrNull()
        n.path("preferences").fields().forEach { (k, v) -> preferences[k] = v.asText() }
    }
}

/** The text of a JSON value, or null when it is missing or null. */
fun JsonNode.textOrNull(): String? = if (isMissingNode || isNull) null else asText()
