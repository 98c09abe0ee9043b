/*
 * Maps the Tacpo value response: the shared response base wraps one object with a result code,
 * optional error message, and point and deposit balances, ignoring unknown JSON properties.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 *  タクポ値取得レスポンス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetTacpoValueResult : CommonArgs.ResponseArgs() {
    /**
     * Null when the body has no response object, so check it before reading balances.
     */
    var response: GetTacpoValueResponse? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetTacpoValueResponse : Serializable {
        /**
         * 結果コード
         */
        var paiRResultCode: String = ""
        /**
         * エラーメッセージ
         */
        var paiRErrorMessage: String? = null
        /**
         * ポイント残高
         */
        var pointBalance: Int? = null
        /**
         * 預り残高
         */
        var valueBalance: Int? = null
    }
}
