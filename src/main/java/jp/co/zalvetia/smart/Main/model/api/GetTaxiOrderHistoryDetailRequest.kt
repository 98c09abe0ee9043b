/*
 * Builds the request body for one taxi order history detail, nesting company code, app key, order
 * ID and language code under a single wrapper object.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 *配車注文履歴詳細取得要求
 */
class GetTaxiOrderHistoryDetailRequest : Serializable {

    /**
     * Created up front so callers fill the four fields in place, each of which defaults to an
     * empty string.
     */
    var getTaxiOrderHistoryDetail: GetTaxiOrderHistoryDetailRequestObject = GetTaxiOrderHistoryDetailRequestObject()

    class GetTaxiOrderHistoryDetailRequestObject : Serializable {
        /**
         * タクシー会社コード
         */
        var appCompanyCode: String = ""
        /**
         * アプリキー
         */
        var appKey: String = ""
        /**
         * 注文ID
         */
        var orderId: String = ""
        /**
         * 言語コード
         */
        var languageCode: String = ""
    }
}
