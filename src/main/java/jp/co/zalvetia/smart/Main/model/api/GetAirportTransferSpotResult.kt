/*
 * Result of the airport transfer spot call, parsed with Jackson: a success flag, an error code and
 * message, and a response holding a list of spots, each with a landmark, order messages, fee
 * options and transfer settings. Every class ignores unknown JSON properties, so extra server
 * fields do not make parsing fail.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown=true)
class GetAirportTransferSpotResult : Serializable {
    var success: Boolean = false
    var errorCode: String? = null
    var errorMessage: String? = null
    /**
     * Stays null unless the JSON contains a response object, so check it before reading the spots.
     */
    var response: GetAirportTransferSpotResponseObject? = null


    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetAirportTransferSpotResponseObject : Serializable {
        var airportTransferSpots: List<AirportTransferSpot>? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferSpot : Serializable {
        /**
         * Non-null with a default, so a spot without a landmark key still holds a LandmarkObject
         * with id 0 and an empty name.
         */
        var landmark: LandmarkObject = LandmarkObject()
        var topMessageForSmpOrder: String? = null
        var bottomMessageForSmpOrder: String? = null
        var isFreeCarTypeFare: Boolean? = null
        var additionalFeeSettings: List<AdditionalFeeSettings>? = null
        var airportTransferSettings: AirportTransferSettings? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class LandmarkObject : Serializable {
        var landmarkId: Int = 0
        var displayName: String = ""
        var landmarkTypeId: Int = 0
        var landmarkSubtypeId: Int? = null
        var location: CommonArgs.LatLngData = CommonArgs.LatLngData()
        var letterCode: String? = null
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AdditionalFeeSettings : Serializable {
        var airportTransferAdditionalFeeSettingId: Int = -1
        var airportTransferOptionName: String = ""
        /**
         * Both direction flags default to false, so a flag missing from the JSON reads as false.
         */
        var toAirportEnabled: Boolean = false
        var fromAirportEnabled: Boolean = false
        /**
         * Nullable, so a missing fee stays null and does not become 0.
         */
        var fee: Int? = null
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferSettings : Serializable {
        var toAirportMarginTime: Int = -1
        var fromAirportMarginTime: Int = -1
        /**
         * Defaults to an empty list, so an absent key yields no URLs instead of null.
         */
        var airportTransferSettingUrls: List<AirportTransferSettingUrl> = listOf()
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    class AirportTransferSettingUrl : Serializable {
        var urlName: String = ""
        var androidUrl: String = ""
        var iosUrl: String = ""
    }
}
