/*
 * Maps the sightseeing information response, where the shared response base wraps a list object
 * holding one entry per spot with name, genre, address, contact, picture, fee, hours, parking and
 * coordinate fields. Every level ignores unknown JSON properties, so extra fields from the server
 * are skipped instead of failing the parse. The two nested classes here are not declared
 * Serializable, unlike the nested objects in the other response models.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 観光情報取得レスポンス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetSightseeingSpotsResult : CommonArgs.ResponseArgs() {
    /**
     * Null when the body has no response object; when present, its spot list is never null because
     * it starts empty.
     */
    var response: ResponseSightseeingSpotsList? = null
    /**
     * 観光地リスト
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseSightseeingSpotsList {
        /**
         * Starts as an empty list, so a response without the array yields zero spots and can be
         * iterated directly.
         */
        var sightseeingSpots: ArrayList<ResponseSightseeingSpots> = ArrayList()
    }

    /**
     * 観光地情報
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseSightseeingSpots {
        var genreCode: String? = null
        var sightseeingSpotName: String? = null
        var sightseeingSpotStatus: Int? = null
        var mappleCode: String? = null
        var city: String? = null
        var copy: String? = null
        var introduction: String? = null
        var feeRemarks: String? = null
        var businessPeriod: String? = null
        var businessHours: String? = null
        var closedDayRemarks: String? = null
        var creditCard: Int? = null
        /**
         * Four picture slots, each paired by its number with a pictureOrientation field further
         * down, and any slot may be null.
         */
        var pictureUrl1: String? = null
        var pictureUrl2: String? = null
        var pictureUrl3: String? = null
        var pictureUrl4: String? = null
        var parkingFeeRemarks: String? = null
        var parkingFeeDetail: String? = null
        var parkingFee: String? = null
        var numberParkingLots: Int? = null
        var fee: String? = null
        var traffic: String? = null
        /**
         * Latitude and longitude are nullable, so a spot without coordinates has to be handled
         * before using them as a position.
         */
        var sightseeingSpotLat: Double? = null
        var sightseeingSpotLng: Double? = null

        /**
         * 駐車場があるか否か
         */
        var isExistParking: Boolean = false

        var pref: String? = null
        var county: String? = null
        var buildingName: String? = null
        var otherAddress: String? = null
        /**
         * 近隣駅があるか否か
         */
        var isNearStation: Boolean = false
        /**
         * Two phone slots, each paired by its number with a remarks field below.
         */
        var sightseeingSpotTell1: String? = null
        var sightseeingSpotTell2: String? = null
        var sightseeingSpotTellRemarks1: String? = null
        var sightseeingSpotTellRemarks2: String? = null
        var pictureOrientation1: String? = null
        var pictureOrientation2: String? = null
        var pictureOrientation3: String? = null
        var pictureOrientation4: String? = null
        var closedDay: String? = null
        var genreName: String? = null
    }
}
