/*
 * Reply to payment card deletion: the common ResponseArgs fields plus an untyped response, with
 * unknown JSON keys ignored.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

//決済カード削除 JSONレスポンス
@JsonIgnoreProperties(ignoreUnknown = true)
class DeleteTacpoCardResult  : CommonArgs.ResponseArgs() {
    var response : Any? = null
}
