package jp.co.zalvetia.smart.Main.model.common

/**
 * The snake_case property names match the token endpoint's parameter names.
 */
class RefreshTokenRequest() {
    var grant_type = "";
    var client_id = "";
    var refresh_token = "";
}
