/*
 * Serializable wrapper for error message sets grouped by taxi company, starting empty.
 */
package jp.co.zalvetia.smart.Main.model.downloadimage

import kotlinx.serialization.Serializable

@Serializable
class DataForCreateErrorMessageJson {
    /** エラーメッセージ */
    var errorMessages: ArrayList<ErrorMessagesByTaxiCompanyCode> = ArrayList()
}
