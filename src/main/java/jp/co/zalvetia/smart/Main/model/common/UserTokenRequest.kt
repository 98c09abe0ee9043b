/*
 * Serializable credentials for a user token request. All three fields start empty.
 */
package jp.co.zalvetia.smart.Main.model.common

import java.io.Serializable

class UserTokenRequest() : Serializable {
    var grant_type = "";
    var username = "";
    var password = "";
}
