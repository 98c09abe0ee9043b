/*
 * Serializable entry linking one taxi company code to its error messages object.
 */
package jp.co.zalvetia.smart.Main.model.downloadimage

import kotlinx.serialization.Serializable

@Serializable
class ErrorMessagesByTaxiCompanyCode {
    /** タクシー会社コード */
    var taxiCompanyCode = ""
    /** エラーメッセージ */
    var errorMessagesJson: ErrorMessagesJson = ErrorMessagesJson()
}
