/*
 * Request body for fetching airport transfer options, nesting one object whose fields are all
 * nullable and stay null if unset.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * Request for 空港送迎オプション取得（エアポートバス・空港カウンター取得）.
 */
class GetAirportTransferOptionsRequest : Serializable {
    var getAirportTransferOptions: GetAirportTransferOptionsObject =
        GetAirportTransferOptionsObject()

    class GetAirportTransferOptionsObject : Serializable {
        var appCompanyCode: String? = null
        var appKey: String? = null
        var landmarkId: Int? = null
        var languageCode: String? = null
        var pickupPattern: Int? = null
        var reserveDatetime: String? = null
        var taxiCompanyCode: String? = null
    }
}
