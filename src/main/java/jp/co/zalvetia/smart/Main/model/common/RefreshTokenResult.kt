/*
 * Token-refresh response. Jackson skips unknown fields, and any missing field keeps its 0 or
 * empty-string default.
 */
package jp.co.zalvetia.smart.Main.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class RefreshTokenResult() {
    var expires_in = 0;
    var access_token = "";
    var refresh_token = "";
    var token_type = "";
}
