/*
 * Request body that wraps the app company code, the app key and the refresh token to purge under
 * PurgeRefreshToken.
 */
package jp.co.zalvetia.smart.Main.model.api

class PurgeRefreshTokenRequest {
    var PurgeRefreshToken: PurgeRefreshTokenRequest_2 = PurgeRefreshTokenRequest_2()

    class PurgeRefreshTokenRequest_2 {
        var appCompanyCode: String = "000001"
        var appKey: String = ""
        var refreshToken: String = ""
    }
}
