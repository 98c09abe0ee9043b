/*
 * Request body for payment card deletion, nesting one object whose only field is the appKey.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

//決済カード削除 JSONリクエスト
class DeleteTacpoCardRequest : Serializable {
    var deleteTacpoCard: DeleteTacpoCard = DeleteTacpoCard()

    class DeleteTacpoCard : Serializable {
        var appKey: String = ""
    }
}
