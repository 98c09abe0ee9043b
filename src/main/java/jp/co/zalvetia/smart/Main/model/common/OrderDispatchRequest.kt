/*
 * Models a dispatch order as a tree of mutable, serializable objects. The outer class holds one
 * OrderDispatchRequestObject, which owns the departure, destination and passenger objects, and may
 * also hold agent info, radio numbers and airport transfer details. Every field has a default when
 * the object is built, so a caller sets only the fields an order needs before the tree is
 * serialized. Password is the only field marked to be left out when null.
 */
package jp.co.zalvetia.smart.Main.model.common

import java.io.Serializable

import com.fasterxml.jackson.annotation.JsonInclude

import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.model.api.common.Location

class OrderDispatchRequest : Serializable {
    /**
     * The whole order sits in this one property, so its serialized form is wrapped in an
     * orderDispatch key.
     */
    var orderDispatch = OrderDispatchRequestObject()

    class OrderDispatchRequestObject : Serializable {
        var appKey = ""
        // Numeric choices such as orderType, fareType, useDiscount and numberCars start at -1
        // instead of null, so they have a value even before the caller sets them.
        var orderType = -1

        var fareType = -1

        var useDiscount = -1

        var departure = Departure()

        var destination = Destination()

        var passenger = Passenger()

        var agentInfo: AgentInfo? = null

        var paymentFare: Int? = null

        var estimateFare: Int? = null

        // Holds a PaymentMethods id. PaymentMethods.valueOf maps 0, 1 and 4 back to an entry and
        // throws for any other id, including this -1 default.
        var paymentMethod = -1

        var maxCars: Int? = null

        var applierName: String? = null

        var useTollRoad = false

        var reserveDate: String? = null

        var driverAbilities: List<String>? = null

        var routeId: String? = null

        var authAccountId: String? = null

        var companyCodes: MutableList<String> = mutableListOf()

        var carTypes: MutableList<Int> = mutableListOf()

        var numberCars = -1

        // Evaluated once per instance through a new LangUtil, so a language change after
        // construction is not picked up unless this is reassigned.
        var languageCode = LangUtil().GetLanguageCode()

        var driverCode: String? = null

        var driverRating: Int? = null

        var radioNos: List<RadioNo>? = null

        var currentLocationTaxiCompanyCode: String? = null

        var airpotTransferOrders: AirpotTransferOrder? = null

        // Checked against SITE_ID orders before dispatch; left out of the request while unset.
        @JsonInclude(JsonInclude.Include.NON_NULL)
        var password: String? = null

    }

    class Departure : Serializable {
        var locationPoint: Location = Location()

        var isLandmark = false

        var landmarkId: Int? = null

        var displayAddress: String? = null

        var address: String? = null

        var memo: String? = null
    }

    class Destination : Serializable {
        /**
         * Unlike Departure.locationPoint, this is nullable, so a destination can exist without a
         * point.
         */
        var locationPoint: Location? = Location()

        var isLandmark = false

        var landmarkId: Int? = null

        var displayAddress: String? = null

        var address: String? = null

        var memo: String? = null
    }

    class Passenger : Serializable {
        var passengerName = ""

        var kanjiName: String? = null

        var englishName: String? = null

        var tel1 = ""

        var tel2: String? = null

        var email: String? = null

        var numberPassenger: Int? = null

        var numberLaggage: Int? = null

        var gender: Int? = null

        /**
         * Nullable, but it starts as an empty string rather than null.
         */
        var phoneCountryCode: String? = ""
    }

    class AgentInfo : Serializable {
        var agentAdditionalItem1: String? = null

        var agentAdditionalItem2: String? = null

        var agentAdditionalItem3: String? = null

        var agentAdditionalItem4: String? = null

        var agentAdditionalItem5: String? = null
    }

    class RadioNo : Serializable {
        var companyCode: String = ""
        var radioNo: String = ""
    }

    class AirpotTransferOrder : Serializable {
        var flightDatetime: String? = null

        var flightCode: String? = null

        var flightType: Int = -1

        var roundTripTargetOrderId: String? = null

        var airportTransferOptions: MutableList<Int>  = mutableListOf()
        var airportTransferAdditionalFees: MutableList<Int> = mutableListOf()
    }
}
