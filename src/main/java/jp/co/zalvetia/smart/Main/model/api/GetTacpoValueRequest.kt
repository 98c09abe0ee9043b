/*
 * Builds the Tacpo value request body, nesting the app key under one wrapper object.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * タクポ値取得要求
 */
class GetTacpoValueRequest : Serializable {
    var getTacpoValue: GetTacpoValue = GetTacpoValue()

    class GetTacpoValue : Serializable {
        /**
         * アプリキー
         */
        var appKey: String = ""
    }
}
