// Stand-in for the app's backend: tokens (OAuth/Token), app keys, devices, users, phone confirmation by SMS code, preferences and mail links.
package stubserver

import java.util.Base64

class AccountApi(private val server: BackendServer) {
    private val state get() = server.state

    val routes = listOf(
        Route("GetAppKey", Auth.ANY, checksAppKey = false, handler = ::getAppKey),
        Route("SetFcmToken", Auth.ANY, handler = ::setFcmToken),
        Route("SendDeviceInfo", Auth.ANY, handler = ::sendDeviceInfo),
        Route("GetUser", Auth.USER, handler = ::getUser),
        Route("GetUserPreference", Auth.USER, handler = ::getUserPreference),
        Route("SetUserPreference", Auth.USER, handler = ::setUserPreference),
        Route("PurgeRefreshToken", Auth.ANY, handler = ::purgeRefreshToken),
        Route("RegisterPhoneNumber", Auth.ANY, handler = ::registerPhoneNumber),
        Route("UpdatePhoneNumber", Auth.USER, handler = ::updatePhoneNumber),
        Route("AuthPhoneNumber", Auth.USER, handler = ::authPhoneNumber),
        Route("RegisterUser", Auth.USER, handler = ::registerUser),
        Route("UpdateUser", Auth.USER, handler = ::updateUser),
        Route("SendResetPasswordMail", Auth.ANY, handler = ::sendResetPasswordMail),
        Route("UnregisterUser", Auth.USER, handler = ::unregisterUser),
    )

    // ---- OAuth/Token: form body; answers {access_token, refresh_token, token_type, expires_in} ----

    fun token(form: Map<String, String>, authorization: String?): Answer {
        // A client may authenticate with a Basic header; if one is sent it must hold this server's client.
        val basicClient = authorization?.let {
            if (!it.startsWith("Basic ", ignoreCase = true)) return oauthError(401, "invalid_client")
            val pair = runCatching { String(Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull()
            if (pair != "${state.clientId}:${state.clientSecret}") return oauthError(401, "invalid_client")
            true
        } ?: false
        return when (form["grant_type"]) {
            "client_credentials" -> clientCredentials(form, basicClient)
            "password" -> passwordGrant(form)
            "refresh_token" -> refreshGrant(form)
            null -> oauthError(400, "invalid_request")
            else -> oauthError(400, "unsupported_grant_type")
        }
    }

    private fun clientCredentials(form: Map<String, String>, basicClient: Boolean): Answer {
        val id = form["client_id"]
        val secret = form["client_secret"]
        val bodyClient = id == state.clientId && secret == state.clientSecret
        if (!bodyClient && !(basicClient && id == null && secret == null)) return oauthError(401, "invalid_client")
        return tokenAnswer(state.issueToken(null), null)
    }

    /** username is the userId from RegisterPhoneNumber (with its userPassword) or the user's e-mail (with the password). */
    private fun passwordGrant(form: Map<String, String>): Answer {
        val username = form["username"]?.takeIf { it.isNotEmpty() } ?: return oauthError(400, "invalid_request")
        val password = form["password"] ?: return oauthError(400, "invalid_request")
        val byId = username.toIntOrNull()?.let { state.users[it] }
        val user = byId ?: state.userByEmail(username) ?: return oauthError(400, "invalid_grant")
        if (user.locked) return oauthError(403, "account_locked")
        val matches = if (byId != null) password in user.devicePasswords else password == user.password
        if (!matches) {
            user.failedLogins++
            if (user.failedLogins >= state.maxFailedLogins) user.locked = true
            return oauthError(400, "invalid_grant")
        }
        user.failedLogins = 0
        return tokenAnswer(state.issueToken(user.userId), state.issueRefreshToken(user.userId))
    }

    /** The old refresh token stays valid until PurgeRefreshToken. */
    private fun refreshGrant(form: Map<String, String>): Answer {
        form["client_id"]?.let { if (it != state.clientId) return oauthError(401, "invalid_client") }
        val old = form["refresh_token"]?.let { state.refreshTokens[it] }
            ?.takeIf { it.expiresAt > state.now() && state.users.containsKey(it.userId) }
            ?: return oauthError(400, "invalid_grant")
        return tokenAnswer(state.issueToken(old.userId), state.issueRefreshToken(old.userId))
    }

    private fun tokenAnswer(token: Token, refresh: RefreshToken?): Answer {
        val body = linkedMapOf<String, Any>("access_token" to token.value, "token_type" to "bearer",
            "expires_in" to ((token.expiresAt - state.now() + 999) / 1000).toInt())
        refresh?.let { body["refresh_token"] = it.value }
        return Answer.json(200, body)
    }

    private fun oauthError(status: Int, error: String) = Answer.json(status, mapOf("error" to error))

    // ---- devices ----

    /** One app key per device (deviceName is the ANDROID_ID); a legacy key the app sends is kept. */
    private fun getAppKey(c: ApiCall): Any {
        val deviceName = c.optText("deviceName") ?: ""
        val legacy = c.optText("appKey")?.takeIf { it.isNotBlank() }
        val device = legacy?.let { state.devices[it] ?: Device(it, deviceName) }
            ?: state.devices.values.firstOrNull { deviceName.isNotEmpty() && it.deviceName == deviceName }
            ?: Device(state.randomHex(16), deviceName)
        state.devices[device.appKey] = device
        device.deviceName = deviceName
        c.optInt("osType")?.let { device.osType = it }
        device.osVersion = c.optText("osVersion") ?: device.osVersion
        device.appType = c.optText("appType") ?: device.appType
        device.appVersion = c.optText("appVersion") ?: device.appVersion
        return mapOf("appKey" to device.appKey)
    }

    private fun setFcmToken(c: ApiCall): Any? {
        c.device.fcmToken = c.text("fcmToken")
        return null
    }

    private fun sendDeviceInfo(c: ApiCall): Any {
        val d = c.device
        d.deviceName = c.optText("deviceName") ?: d.deviceName
        d.modelName = c.optText("modelName") ?: d.modelName
        d.appVersion = c.optText("appVersion") ?: d.appVersion
        d.osVersion = c.optText("osVersion") ?: d.osVersion
        d.appType = c.optText("appType") ?: d.appType
        c.optInt("osType")?.let { d.osType = it }
        c.req.path("currentPoint").path("location").takeIf { it.isObject }?.let {
            d.lat = it.path("lat").asDouble()
            d.lon = it.path("lon").asDouble()
        }
        return mapOf("requiredMinAppVersion" to state.requiredMinAppVersion)
    }

    // ---- users ----

    private fun getUser(c: ApiCall): Any {
        val u = c.user
        return linkedMapOf(
            "userId" to u.userId, "passengerName" to u.passengerName,
            "phoneCountryCode" to u.phoneCountryCode, "phoneNumber" to u.phoneNumber,
            "userRank" to u.userRank, "rankReason" to u.rankReason, "email" to u.email,
            "kanjiName" to u.kanjiName, "englishName" to u.englishName, "gender" to u.gender,
            "birthday" to u.birthday, "userRating" to u.userRating, "emailStatus" to u.emailVerified,
            "phoneNumberStatus" to u.phoneVerified, "allowOrdering" to u.allowOrdering, "tacpoNumber" to u.tacpoNumber,
        )
    }

    /** G00010 while the key is unset for the user (e.g. ServiceAgreedDate before the terms are agreed). */
    private fun getUserPreference(c: ApiCall): Any {
        val key = c.text("key")
        val value = c.user.preferences[key] ?: throw ApiError(ErrorCode.NO_DATA)
        return mapOf("key" to key, "value" to value)
    }

    private fun setUserPreference(c: ApiCall): Any? {
        c.user.preferences[c.text("key")] = c.optText("value") ?: throw ApiError(ErrorCode.ITEM)
        return null
    }

    /** Drops a replaced refresh token; one that is already gone counts as purged. */
    private fun purgeRefreshToken(c: ApiCall): Any? {
        val old = state.refreshTokens[c.text("refreshToken")] ?: return null
        if (c.token.userId != null && old.userId != c.token.userId) throw ApiError(ErrorCode.ITEM)
        state.refreshTokens.remove(old.value)
        return null
    }

    /** A new user with this (unconfirmed) phone; answers the userId and password for the password grant. */
    private fun registerPhoneNumber(c: ApiCall): Any {
        val (country, phone) = phoneOf(c)
        val user = state.addUser(User(state.nextUserId()).apply {
            phoneCountryCode = country
            phoneNumber = phone
        })
        val password = state.randomHex(12)
        user.devicePasswords += password
        c.device.userId = user.userId
        state.sendSmsCode(user, phone)
        return mapOf("userId" to user.userId.toString(), "userPassword" to password)
    }

    /** The number is the user's from now on, unconfirmed until AuthPhoneNumber; a new code is sent to it. */
    private fun updatePhoneNumber(c: ApiCall): Any? {
        val (country, phone) = phoneOf(c)
        val user = c.user
        user.phoneCountryCode = country
        user.phoneNumber = phone
        user.phoneVerified = false
        state.sendSmsCode(user, phone)
        return null
    }

    /** resultCode 0: confirmed; 1: wrong code; 2: the code expired (or none was sent). */
    private fun authPhoneNumber(c: ApiCall): Any {
        val code = c.text("authenticationCode")
        val user = c.user
        val sent = state.smsCodes[user.userId]
        val result = when {
            sent == null || sent.expiresAt <= state.now() -> 2
            sent.code != code -> 1
            else -> 0
        }
        if (result == 0) {
            user.phoneNumber = sent!!.phone
            user.phoneVerified = true
            state.smsCodes.remove(user.userId)
        }
        return mapOf("resultCode" to result)
    }

    private fun registerUser(c: ApiCall): Any? = null.also { applyProfile(c, c.user) }

    private fun updateUser(c: ApiCall): Any? = null.also { applyProfile(c, c.user) }

    /** RegisterUser and UpdateUser: the name is required; a new e-mail is unconfirmed until its mail link is opened. */
    private fun applyProfile(c: ApiCall, user: User) {
        val name = c.text("passengerName")
        val email = c.optText("email")?.trim()?.takeIf { it.isNotEmpty() }
        val password = c.optText("password")?.takeIf { it.isNotEmpty() }
        if (email != null && (!EMAIL.matches(email) || state.userByEmail(email).let { it != null && it !== user })) {
            throw ApiError(ErrorCode.ITEM)
        }
        if (password != null && password.length < 8) throw ApiError(ErrorCode.ITEM)
        user.passengerName = name
        user.kanjiName = c.optText("kanjiName")
        user.englishName = c.optText("englishName")
        user.gender = c.optInt("gender")
        user.birthday = c.optText("birthday")
        if (password != null) user.password = password
        if (email != null && !email.equals(user.email, ignoreCase = true)) {
            user.email = email
            user.emailVerified = false
            state.sendMail(user, email, "Confirm your e-mail address", "verify", server.baseUrl)
        }
    }

    /** resultCode 0: a reset link was mailed; 1: no user has this e-mail. */
    private fun sendResetPasswordMail(c: ApiCall): Any {
        val email = c.text("email")
        val user = state.userByEmail(email) ?: return mapOf("resultCode" to 1)
        state.sendMail(user, email, "Reset your password", "reset", server.baseUrl)
        return mapOf("resultCode" to 0)
    }

    private fun unregisterUser(c: ApiCall): Any? {
        val user = c.user
        state.users.remove(user.userId)
        state.revokeUser(user.userId)
        state.devices.values.filter { it.userId == user.userId }.forEach { it.userId = null }
        return null
    }

    private fun phoneOf(c: ApiCall): Pair<String, String> {
        val phone = c.text("phoneNumber")
        if (!Regex("[0-9]{10,11}").matches(phone)) throw ApiError(ErrorCode.ITEM)
        return (c.optText("phoneCountryCode") ?: "81") to phone
    }

    // ---- GET mail/verify?token=… and mail/reset?token=…[&password=…]: the links in the mails ----

    fun mailLink(action: String, query: Map<String, String>): Answer {
        val key = query["token"] ?: ""
        val (userId, linkAction) = state.mailLinks[key] ?: return Answer.html(404, page("This link is not valid."))
        val user = state.users[userId]
        if (user == null || linkAction != action) return Answer.html(404, page("This link is not valid."))
        if (action == "verify") {
            user.emailVerified = true
            state.mailLinks.remove(key)
            return Answer.html(200, page("Your e-mail address ${user.email} is confirmed."))
        }
        val password = query["password"]
            ?: return Answer.html(200, page("""<form action="reset"><input type="hidden" name="token" value="$key">
                |New password: <input type="password" name="password"> <input type="submit" value="Set"></form>""".trimMargin()))
        if (password.length < 8) return Answer.html(400, page("The password needs at least 8 characters."))
        user.password = password
        user.failedLogins = 0
        user.locked = false
        state.mailLinks.remove(key)
        return Answer.html(200, page("Your password is changed."))
    }

    private fun page(body: String) = "<html><body><p>$body</p></body></html>"

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
