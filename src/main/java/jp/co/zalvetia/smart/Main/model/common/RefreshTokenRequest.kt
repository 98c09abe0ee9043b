package jp.co.zalvetia.smart.Main.model.common

/**
 * The snake_case property names match the token endpoint's parameter names.
 */
class RefreshTokenRequest() {
    var grant_type = "";
    var client_id = "";
    var refresh_token = "";

    // The managers' token-refresh steps set these Java-style; the JVM names keep them apart from the properties' setters.
    @JvmName("grantTypeSet") fun setGrant_type(value: String) { grant_type = value }
    @JvmName("clientIdSet") fun setClient_id(value: String) { client_id = value }
    @JvmName("refreshTokenSet") fun setRefresh_token(value: String) { refresh_token = value }
}
