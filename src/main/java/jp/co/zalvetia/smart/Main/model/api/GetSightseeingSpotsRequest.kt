/*
 * Serializable wrapper around one getSightseeingSpots object: app company code and key, a lat/lon
 * position and a distance, all with non-null defaults, plus keyword and genre filters that stay
 * null unless set.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

class GetSightseeingSpotsRequest : Serializable {

    var getSightseeingSpots: GetSightseeingSpots = GetSightseeingSpots()

    class GetSightseeingSpots : Serializable {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var lat: Double = 0.0
        var lon: Double = 0.0
        var distance: Int = 0
        var keyword: String? = null
        var genreId: String? = null
    }
}
