/*
 * Holds the parameters for fetching one airport transfer order's detail. The single read-only
 * wrapper property keeps one mutable object whose appKey, orderId and languageCode all start as
 * empty strings until the caller sets them.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetAirportTransferOrderHistoryDetailRequest {

    val getAirportTransferOrderHistoryDetail: GetAirportTransferHistoryDetailObject = GetAirportTransferHistoryDetailObject()

    /**
     * 空港送迎
     */
    class GetAirportTransferHistoryDetailObject {

        /**
         * API認証用キー
         */
        var appKey : String = ""

        /**
         * 注文id
         */
        var orderId : String = ""

        /**
         * 言語設定
         */
        var languageCode : String = ""
    }
}
