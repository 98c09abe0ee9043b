/*
 * Holds the data for a hire order dispatch as a tree of mutable, Serializable objects: the outer
 * request wraps one HireOrderDispatch, which points to location sets, a passenger, agent details,
 * option and course references, and an optional route made of spots. Callers build the tree by
 * creating objects and assigning properties, and nothing here validates or links the fields.
 * Non-null parts start as fresh instances, while nullable parts start as null and must be created
 * before use. Every non-null Int starts at -1, and every non-null String except appCompanyCode
 * starts empty.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable
import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.common.Location

/**
 * Java serialization walks every field, so any object stored in this tree must itself be
 * Serializable for the whole request to serialize.
 */
class HireOrderDispatchRequest: Serializable{

    /**
     * A var, so a caller can either fill in this starting instance or replace it with another one.
     */
    var hireOrderDispatch = HireOrderDispatch();

    /**
     * A nested class rather than an inner one, so it can be created on its own as
     * HireOrderDispatchRequest.HireOrderDispatch().
     */
    class HireOrderDispatch : Serializable {

        /**
         * Unlike the other Strings, this starts with a fixed non-empty value, which stays unless a
         * caller overwrites it.
         */
        var appCompanyCode: String = "000001"
        var appKey: String = ""
        var taxiCompanyCode: String = ""
        var orderType: Int = -1
        var reserveDatetime: String = ""
        var endDatetime: String = ""
        var agentInfo: AgentInfo? = null
        var estimateFare: Int = -1
        var departure: LocationSet = LocationSet()
        var destination: LocationSet? = null
        var applierName: String = ""
        var passenger: Passenger = Passenger()
        var paymentMethod: Int = -1
        /**
         * Null until a caller assigns a list, so entries cannot be added before that.
         */
        var transitPoints: ArrayList<LocationSet>? = null
        var hireOptions: ArrayList<HireOptions>? = null
        var golfCourseOrder: GolfLocationSet? = null
        /**
         * Kept apart from transitPoints, so stops on the way to the golf course are held in their
         * own list.
         */
        var toGolfCourseTransitPoints: ArrayList<LocationSet>? = null
        var carTypeId: Int = -1
        var numberCars: Int = -1
        var modelCourseOrder: ModelCourseOrder? = null
        /**
         * Nullable, so it has three states: true, false and not set.
         */
        var isSameLocation: Boolean? = null
        var numberGolfBag: Int? = null
        var originalRouteOrder: OriginalRouteOrder? = null
        var languageCode: String = ""
        var remarks: String? = null
        var authAccountId: String? = null

    }

    /**
     * Nothing links isLandmark and landmarkId, so a caller must keep the two consistent.
     */
    class LocationSet : Serializable {
        var isLandmark: Boolean = false
        var landmarkId: Int? = null
        var locationPoint: Location = Location()
        var memo: String? = null
        var displayAddress: String = ""
        var address: String = ""
    }

    /**
     * Has the same fields as LocationSet, but both address fields are nullable here, and the two
     * classes share no common type.
     */
    class GolfLocationSet : Serializable {
        var isLandmark: Boolean = false
        var landmarkId: Int? = null
        var locationPoint: Location =
            Location()
        var memo: String? = null
        var displayAddress: String? = null
        var address: String? = null
    }

    class Passenger : Serializable {
        var passengerName: String = ""
        var kanjiName: String = ""
        var tel1: String = ""
        var tel2: String = ""
        var numberPassenger: Int = -1
        var numberLaggage: Int? = null
        var phoneCountryCode: String = ""
        var email: String = ""
        var gender: Int? = null
        var englishName: String? = null
    }

    class AgentInfo : Serializable {
        var apiCode: String? = null
        var agentAdditionalItem1: String? = null
        var agentAdditionalItem2: String? = null
        var agentAdditionalItem3: String? = null
        var agentAdditionalItem4: String? = null
        var agentAdditionalItem5: String? = null
    }

    class HireOptions : Serializable {
        var hireOptionSettingId: Int = -1
    }

    class ModelCourseOrder : Serializable {
        var modelCourseId: Int = -1
    }

    class OriginalRouteOrder : Serializable {
        var route: String = ""
        var totalHourNeeds: Int = -1
        /**
         * Starts as an empty list rather than null, so spots can be added to it directly.
         */
        var routeSpots: ArrayList<RouteSpots> = arrayListOf()
    }

    class RouteSpots : Serializable {
        /**
         * Stored separately from the spot's position in routeSpots, and nothing here sorts the
         * list by this value.
         */
        var orderOfVisit: Int = -1
        var spot: LocationSet = LocationSet()
        var stayMinutes: Int = -1
        var transitMinutes: Int? = null
        var hireSightseeingSpot: HireSightseeingSpot? = null
    }

    class HireSightseeingSpot : Serializable {
        var mappleCode: String = ""
        var sightseeingSpotName: String = ""
        var genreCode: String = ""
        var genreName: String = ""
        var introduction: String? = null
        var closedDay: String? = null
        var closedDayRemarks: String? = null
        var city: String? = null
        var businessHours: String? = null
        var businessPeriod: String? = null
        /**
         * Both coordinates stay at -1.0 until a caller sets them.
         */
        var sightseeingSpotLat: Double = -1.0
        var sightseeingSpotLng: Double = -1.0
        var creditCard: Int? = null
        var pictureUrl1: String? = null
        var pictureUrl2: String? = null
        var pictureUrl3: String? = null
        var pictureUrl4: String? = null
        var pictureOrientation1: String? = null
        var pictureOrientation2: String? = null
        var pictureOrientation3: String? = null
        var pictureOrientation4: String? = null
        var isNearStation: Boolean? = null
        var traffic: String? = null
        var sightseeingSpotTell1: String? = null
        var sightseeingSpotTell2: String? = null
        var sightseeingSpotTellRemarks1: String? = null
        var sightseeingSpotTellRemarks2: String? = null
        var buildingName: String? = null
        var otherAddress: String? = null
        var fee: String? = null
        var feeRemarks: String? = null
        var parkingFeeRemarks: String? = null
        var isExistParking: Boolean? = null
        var parkingFee: String? = null
        var parkingFeeDetail: String? = null
        var pref: String = ""
        var county: String? = null
        var numberParkingLots: Int? = null
        var copy: String? = null
        var sightseeingSpotStatus: Int = -1
    }
}
