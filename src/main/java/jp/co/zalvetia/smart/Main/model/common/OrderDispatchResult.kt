/*
 * Response model for a dispatch request. Unknown JSON fields are ignored at both levels, and the
 * nested result carries the new orderId.
 */
package jp.co.zalvetia.smart.Main.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/// <summary>
/// 配車依頼のレスポンスクラスです。
/// </summary>
@JsonIgnoreProperties(ignoreUnknown = true)
class OrderDispatchResult : CommonArgs.ResponseArgs() {
    /// <summary>
    /// レスポンス
    /// </summary>
    var response: ResultOrder? = null

    /// <summary>
    /// 配車用クラスです。
    /// </summary>
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResultOrder : CommonArgs.ResponseArgs() {
        /// <summary>
        /// 配車ID
        /// </summary>
        var orderId: String = ""

        /**
         * These stay null when the response leaves them out.
         */
        var creditPaymentNo: String? = null
        var displayErrorTitle: String? = null
        var displayErrorMessage: String? = null
    }
}
