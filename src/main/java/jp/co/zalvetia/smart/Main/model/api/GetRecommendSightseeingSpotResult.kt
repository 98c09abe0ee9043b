/*
 * Response model for the recommended sightseeing spot call, read through Jackson. The outer result
 * extends CommonArgs.ResponseArgs and holds an optional response wrapper, which in turn holds the
 * list of spots. Jackson fills each field from the JSON key of the same name. Every class here
 * ignores unknown JSON properties, so extra fields in the payload do not fail parsing.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown = true)
class GetRecommendSightseeingSpotResult : CommonArgs.ResponseArgs() {
    /**
     * Null when the payload carries no response object, so callers must check it before reading
     * sightseeingSpots.
     */
    var response: ResponseRecommendSightseeingSpotList? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseRecommendSightseeingSpotList {
        /**
         * Starts as an empty list, so a payload without the array yields zero spots rather than
         * null.
         */
        var sightseeingSpots = ArrayList<ResponseRecommendSightseeingSpot>()
    }

    /**
     * One spot. Every field is nullable and stays null when absent, except isExistParking and
     * isNearStation, which are plain Booleans that default to false.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseRecommendSightseeingSpot {
        /** マップルコード */
        var mappleCode: String? = null
        /** 観光スポット名 */
        var sightseeingSpotName: String? = null
        /** 観光スポット住所 */
        var pref: String? = null
        /**
         * city, county and otherAddress have no comments of their own; together with pref they
         * hold the parts of the spot's address.
         */
        var city: String? = null
        var county: String? = null
        var otherAddress: String? = null
        /** 観光スポット緯度 */
        var sightseeingSpotLat: Double? = null
        /** 観光スポット経度 */
        var sightseeingSpotLng: Double? = null
        /** ジャンルコード */
        var genreCode: String? = null
        /** ジャンル名称 */
        var genreName: String? = null
        /** 定休日 */
        var closedDay: String? = null
        /** 定休日備考 */
        var closedDayRemarks: String? = null
        /** 営業時間 */
        var businessHours: String? = null
        /** 期間情報 */
        var businessPeriod: String? = null
        /** 紹介文 */
        var introduction: String? = null
        /** 写真URL1 */
        var pictureUrl1: String? = null
        /** 写真URL2 */
        var pictureUrl2: String? = null
        /** 写真URL3 */
        var pictureUrl3: String? = null
        /** 写真URL4 */
        var pictureUrl4: String? = null
        /** 写真向き1 */
        var pictureOrientation1: String? = null
        /** 写真向き2 */
        var pictureOrientation2: String? = null
        /** 写真向き3 */
        var pictureOrientation3: String? = null
        /** 写真向き4 */
        var pictureOrientation4: String? = null
        /** 料金情報 */
        var fee: String? = null
        /** 料金情報備考 */
        var feeRemarks: String? = null
        /** アクセス情報 */
        var traffic: String? = null
        /** 建物名 */
        var buildingName: String? = null
        /** クレジットカード */
        var creditCard: Int? = null
        /** 駐車場有無 */
        var isExistParking: Boolean = false
        /** 駐車場台数 */
        var numberParkingLots: Int? = null
        /** 駐車場料金 */
        var parkingFee: String? = null
        /** 駐車場料金詳細 */
        var parkingFeeDetail: String? = null
        /** 駐車場料金備考 */
        var parkingFeeRemarks: String? = null
        /** 駅近 */
        var isNearStation: Boolean = false
        /** 観光スポット状態 */
        var sightseeingSpotStatus: Int? = null
        /** 観光スポット電話番号 */
        var sightseeingSpotTell1: String? = null
        /** 観光スポット電話番号 */
        var sightseeingSpotTell2: String? = null
        /** 観光スポット電話番号備考 */
        var sightseeingSpotTellRemarks1: String? = null
        /** 観光スポット電話番号備考 */
        var sightseeingSpotTellRemarks2: String? = null
        /** キャッチコピー */
        var copy: String? = null
    }
}
