/*
 * Request that registers a card by number and password for the given appKey, nested under
 * addTacpoCard.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * タクポカード＆マイレージカードの登録
 */
class AddTacpoCardRequest: Serializable {

    var addTacpoCard: AddTacpoCard = AddTacpoCard()

    class AddTacpoCard: Serializable {

        var appKey: String = ""

        var cardNo: String = ""

        var password: String = ""
    }

}
