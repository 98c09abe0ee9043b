// Stand-in for the app's backend: payment methods — the user's cards (added by card token or through the registration page), the default payment method, TACPO cards and their balance.
package stubserver

import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** A card the user registered; [authAccountId] is what orders name it by; [exp] is YYMM as the app sends it. */
class CreditCard(val authAccountId: String, val last4: String, val exp: String, var description: String?, val updatedAt: String,
                 val brandType: Int = 0)

/** A TACPO card of the seed: its PIN, balances, and the paiR result code its balance enquiry answers ("0" usable; "3", "4", "5" not). */
class TacpoCard(val cardNo: String, val pin: String, var valueBalance: Int, var pointBalance: Int, var resultCode: String,
                var errorMessage: String?)

class PaymentApi(private val server: BackendServer) {
    private val state get() = server.state
    private val seed get() = state.seed.path("payment")

    /** Per user: the cards (the default one first) and the default payment method (0 in the car, 1 card, 4 TACPO). */
    val cards = mutableMapOf<Int, MutableList<CreditCard>>()
    val defaultPaymentMethod = mutableMapOf<Int, Int>()
    /** By card number. */
    val tacpoCards = linkedMapOf<String, TacpoCard>().apply {
        seed.path("tacpoCards").forEach {
            val card = TacpoCard(it.path("cardNo").asText(), it.path("pin").asText(), it.path("valueBalance").asInt(),
                it.path("pointBalance").asInt(), it.path("resultCode").asText("0"), it.path("errorMessage").textOrNull())
            put(card.cardNo, card)
        }
    }
    /** Registration pages handed out by AddCreditCard, each for one card: key -> (user, description). */
    val registrations = mutableMapOf<String, Pair<Int, String?>>()

    val routes = listOf(
        Route("GetCreditCard", Auth.USER, handler = ::getCreditCard),
        Route("AddCreditCard", Auth.USER, handler = ::addCreditCard),
        Route("AddCreditCardByToken", Auth.USER, handler = ::addCreditCardByToken),
        Route("DeleteCreditCard", Auth.USER, handler = ::deleteCreditCard),
        Route("SetDefaultCreditCard", Auth.USER, handler = ::setDefaultCreditCard),
        Route("AddTacpoCard", Auth.USER, handler = ::addTacpoCard),
        Route("DeleteTacpoCard", Auth.USER, handler = ::deleteTacpoCard),
        Route("GetTacpoValue", Auth.USER, handler = ::getTacpoValue),
    )

    private fun getCreditCard(c: ApiCall): Any = linkedMapOf<String, Any?>().apply {
        putAll(methods(c.user))
        put("viewInformation", mapOf("topMessage" to seed.path("topMessage").textOrNull()))
    }

    /** What GetCreditCard and SetDefaultCreditCard answer alike. */
    private fun methods(user: User): Map<String, Any?> {
        val mine = cards[user.userId] ?: emptyList<CreditCard>()
        return linkedMapOf(
            "tacpoNumber" to user.tacpoNumber,
            "defaultPaymentMethod" to (defaultPaymentMethod[user.userId] ?: 0),
            "creditCards" to mine.mapIndexed { i, card ->
                linkedMapOf("description" to card.description, "isDefault" to (i == 0), "authAccountId" to card.authAccountId,
                    "cardNoLast4Digits" to card.last4, "cardExp" to card.exp, "updateDate" to card.updatedAt)
            },
        )
    }

    /** A one-card registration page on this server ("{base}" becomes its address when the answer is sent). */
    private fun addCreditCard(c: ApiCall): Any {
        val key = state.randomHex(16)
        registrations[key] = c.user.userId to c.optText("description")
        return mapOf("mpneRegistrationURL" to "{base}mpn/Register?key=$key")
    }

    /**
     * The token must come from the card-token URL, unused, for the same last 4 digits and expiry (YYMM). The card
     * processor's refusals (an expired card, one the seed's declinedCards names) answer success=false with the
     * processor's code and message in the response, which the app shows.
     */
    private fun addCreditCardByToken(c: ApiCall): Any {
        val user = c.user
        val token = state.cardTokens[c.text("cardToken")] ?: throw ApiError(ErrorCode.ITEM)
        val exp = c.text("cardExp")
        if (token.last4 != c.text("cardNoLast4Digits") || token.expiry != exp) throw ApiError(ErrorCode.ITEM)
        if (!Regex("(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])").matches(c.text("birthMonthDay"))) throw ApiError(ErrorCode.ITEM)
        state.cardTokens.remove(token.token)
        refusal(token.number, exp)?.let { (code, message) ->
            throw ApiError(ErrorCode.OTHER, cardAnswer(null, token.last4, exp, c.optText("description"), code, message))
        }
        val card = addCard(user, token.last4, exp, c.optText("description"), c.optInt("brandType") ?: 0)
        return cardAnswer(card.authAccountId, card.last4, card.exp, card.description, "000", null, card.updatedAt)
    }

    private fun cardAnswer(id: String?, last4: String, exp: String, description: String?, code: String, message: String?,
                           updated: String? = null) = linkedMapOf(
        "authAccountId" to id, "cardExp" to exp, "cardNoLast4Digits" to last4, "description" to description,
        "mpneErrorMessage" to message, "mpneResponseCode" to code, "updateDate" to updated,
    )

    /** The processor's (code, message) when it refuses [number] expiring [exp] (YYMM), or null. */
    private fun refusal(number: String, exp: String): Pair<String, String>? {
        if (expired(exp)) return "G54" to "The card has expired."
        val declined = seed.path("declinedCards").firstOrNull { it.path("number").asText() == number } ?: return null
        return declined.path("mpneResponseCode").asText() to declined.path("mpneErrorMessage").asText()
    }

    /** YYMM before the current month (an unreadable one counts as expired). */
    private fun expired(yymm: String): Boolean {
        val m = Regex("([0-9]{2})(0[1-9]|1[0-2])").matchEntire(yymm) ?: return true
        return YearMonth.of(2000 + m.groupValues[1].toInt(), m.groupValues[2].toInt()).isBefore(YearMonth.now(JST))
    }

    private fun addCard(user: User, last4: String, exp: String, description: String?, brandType: Int): CreditCard {
        val card = CreditCard("AA" + state.randomDigits(10), last4, exp, description,
            ZonedDateTime.now(JST).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), brandType)
        cards.getOrPut(user.userId) { mutableListOf() } += card
        return card
    }

    /** G00010 for a card the user has not; the default card gone, the default method is paying in the car again. */
    private fun deleteCreditCard(c: ApiCall): Any? {
        val user = c.user
        val mine = cards[user.userId] ?: mutableListOf()
        val card = mine.firstOrNull { it.authAccountId == c.text("authAccountId") } ?: throw ApiError(ErrorCode.NO_DATA)
        val wasDefault = mine.first() === card
        mine.remove(card)
        if (wasDefault && defaultPaymentMethod[user.userId] == METHOD_CARD) defaultPaymentMethod[user.userId] = METHOD_IN_CAR
        return null
    }

    /** 1 needs one of the user's cards that has not expired (it becomes the first); 4 a registered TACPO card. */
    private fun setDefaultCreditCard(c: ApiCall): Any {
        val user = c.user
        when (val method = c.optInt("defaultPaymentMethod")) {
            METHOD_IN_CAR -> defaultPaymentMethod[user.userId] = method
            METHOD_CARD -> {
                val mine = cards[user.userId] ?: throw ApiError(ErrorCode.NO_DATA)
                val card = mine.firstOrNull { it.authAccountId == c.text("authAccountId") } ?: throw ApiError(ErrorCode.NO_DATA)
                if (expired(card.exp)) throw ApiError(ErrorCode.ITEM)
                mine.remove(card)
                mine.add(0, card)
                defaultPaymentMethod[user.userId] = method
            }
            METHOD_TACPO -> {
                if (user.tacpoNumber == null) throw ApiError(ErrorCode.NO_DATA)
                defaultPaymentMethod[user.userId] = method
            }
            else -> throw ApiError(ErrorCode.ITEM)
        }
        return methods(user)
    }

    /** G00102 (the TACPO code) for a card number the seed has not, a wrong PIN, or a card another user holds. */
    private fun addTacpoCard(c: ApiCall): Any? {
        val user = c.user
        val card = tacpoCards[c.text("cardNo")] ?: throw ApiError(ErrorCode.TACPO)
        if (card.pin != c.text("password")) throw ApiError(ErrorCode.TACPO)
        if (state.users.values.any { it !== user && it.tacpoNumber == card.cardNo }) throw ApiError(ErrorCode.TACPO)
        user.tacpoNumber = card.cardNo
        return null
    }

    private fun deleteTacpoCard(c: ApiCall): Any? {
        val user = c.user
        if (user.tacpoNumber == null) throw ApiError(ErrorCode.NO_DATA)
        user.tacpoNumber = null
        if (defaultPaymentMethod[user.userId] == METHOD_TACPO) defaultPaymentMethod[user.userId] = METHOD_IN_CAR
        return null
    }

    /** The balances; a card whose code is "3", "4" or "5" fails with G00102 and its code and message, no balances. */
    private fun getTacpoValue(c: ApiCall): Any {
        val card = c.user.tacpoNumber?.let { tacpoCards[it] } ?: throw ApiError(ErrorCode.NO_DATA)
        if (card.resultCode in UNUSABLE) {
            throw ApiError(ErrorCode.TACPO, linkedMapOf("paiRResultCode" to card.resultCode, "paiRErrorMessage" to card.errorMessage,
                "pointBalance" to null, "valueBalance" to null))
        }
        return linkedMapOf("paiRResultCode" to card.resultCode, "paiRErrorMessage" to null,
            "pointBalance" to card.pointBalance, "valueBalance" to card.valueBalance)
    }

    // ---- GET mpn/Register?key=…[&card=…&limit=YYMM&sec=…]: the page AddCreditCard hands out, and its form's answer ----

    fun registrationPage(q: Map<String, String>): Answer {
        val key = q["key"] ?: ""
        val (userId, description) = registrations[key] ?: return Answer.html(404, page("This page is no longer valid."))
        val user = state.users[userId] ?: return Answer.html(404, page("This page is no longer valid."))
        val card = q["card"]?.replace(" ", "") ?: return Answer.html(200, form(key, null))
        val limit = q["limit"] ?: ""
        val problem = when {
            !Regex("[0-9]{14,16}").matches(card) || !luhn(card) -> "The card number is not valid."
            !Regex("[0-9]{2}(0[1-9]|1[0-2])").matches(limit) -> "The expiry is not valid."
            !Regex("[0-9]{3,4}").matches(q["sec"] ?: "") -> "The security code is not valid."
            else -> refusal(card, limit)?.second
        }
        if (problem != null) return Answer.html(400, form(key, problem))
        registrations.remove(key)
        val added = addCard(user, card.takeLast(4), limit, description, 0)
        return Answer.html(200, page("Your card ending in ${added.last4} is registered. Go back to the app."))
    }

    private fun form(key: String, problem: String?) = page((problem?.let { "<p>$it</p>" } ?: "") +
        """<form action="Register" method="get"><input type="hidden" name="key" value="$key">
        |Card number <input name="card"> Expiry (YYMM) <input name="limit"> Security code <input name="sec">
        |<input type="submit" value="Register"></form>""".trimMargin())

    private fun page(body: String) = "<html><body>$body</body></html>"

    private fun luhn(digits: String): Boolean = digits.reversed().mapIndexed { i, ch ->
        val d = ch - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0

    companion object {
        const val METHOD_IN_CAR = 0
        const val METHOD_CARD = 1
        const val METHOD_TACPO = 4
        val UNUSABLE = setOf("3", "4", "5")
        private val JST: ZoneId = ZoneId.of("Asia/Tokyo")
    }
}
