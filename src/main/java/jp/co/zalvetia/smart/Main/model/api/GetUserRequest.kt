/*
 * Request body for fetching the user, with the two app identifiers nested under the getUser
 * wrapper key.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetUserRequest : Serializable {
    var getUser: RequestUser = RequestUser()

    class RequestUser : Serializable {
        var appCompanyCode: String = ""
        var appKey: String = ""
    }
}
