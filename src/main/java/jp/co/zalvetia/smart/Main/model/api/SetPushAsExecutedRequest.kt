/*
 * Request body sending a list of push log indexes, together with the app key, under
 * setPushAsExecuted.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class SetPushAsExecutedRequest : Serializable {
    class SetPushAsExecuted : Serializable {
        var appKey: String = ""
        var pushLogIndexes: ArrayList<Int> = arrayListOf()
    }
    var setPushAsExecuted = SetPushAsExecuted()
}
