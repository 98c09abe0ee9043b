/*
 * User token response with the same shape as the refresh result. Unknown JSON fields are ignored,
 * and missing ones keep their defaults.
 */
package jp.co.zalvetia.smart.Main.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class UserTokenResult() {
    var expires_in = 0;
    var access_token = "";
    var refresh_token = "";
    var token_type = "";
}
