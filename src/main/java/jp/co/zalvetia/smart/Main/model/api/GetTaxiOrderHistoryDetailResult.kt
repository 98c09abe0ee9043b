/*
 * Holds the decoded reply for one taxi order's history detail. The response object pairs an Order
 * with display texts and two result values. The Order nests the passenger, departure, destination,
 * car type and a list of assigned Cars, and each of those wraps a Car position record. Every class
 * skips unknown JSON keys, so fields added on the server side do not break decoding. Serializable
 * lets the whole object graph be passed as one value where Java serialization is used.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest

@JsonIgnoreProperties(ignoreUnknown = true)
class GetTaxiOrderHistoryDetailResult : CommonArgs.ResponseArgs() {
    /**
     * Stays null when the reply carries no response object, so callers must null-check it before
     * reading the order.
     */
    var response: GetTaxiOrderHistoryDetailResponseObject? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetTaxiOrderHistoryDetailResponseObject : Serializable {
        /**
         * Preset to an empty Order, so a missing order key still yields an object whose Int codes
         * read -1 and whose strings are empty.
         */
        var order: Order = Order()
        var viewInformation: ViewInformation = ViewInformation()
        var orderResult: Boolean? = null
        var cancelResult: Int? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Order : Serializable {
        var orderId: String = ""
        var applierName: String = ""
        var passenger: OrderDispatchRequest.Passenger = OrderDispatchRequest.Passenger()
        /**
         * -1 marks a code absent from the reply; the other non-null Int codes in this class use
         * the same sentinel and keep it unless the JSON supplies a value.
         */
        var desiredPaymentMethod: Int = -1
        var orderAt: String = ""
        var orderStatus: Int = -1
        var displayOrderStatus: Int = -1
        var reserveDatetime: String = ""
        var departure: OrderDispatchRequest.Departure = OrderDispatchRequest.Departure()
        var destination: OrderDispatchRequest.Destination = OrderDispatchRequest.Destination()
        var numberCar: Int = -1
        var maxCarQuantity: Int? = null
        var languageCode: String = ""
        var estimateFare: Int? = null
        var orderType: Int = -1
        var fareType: Int = -1
        var creditCardEndNumber: String? = null
        var cardExp: String? = null
        var reservationFee: Int? = null
        var pickupFee: Int? = null
        /**
         * Empty rather than null when no cars are listed, so iterating over it needs no null
         * check.
         */
        var cars: List<Cars> = emptyList()
        var taxiCompanyCode: String = ""
        var taxiCompanyName: String = ""
        var isChecked: Boolean = false
        var carType: GetCarTypesResult.TaxiOrderingCarTypes = GetCarTypesResult.TaxiOrderingCarTypes()
        var remarks: String? = null
        /**
         * Unlike cars, this list stays null when the key is absent, so readers must handle both a
         * null list and an empty one.
         */
        var otherFees: List<OtherFees>? = null
        var orderUpdatedAt: String? = null
        var authAccountId: String? = null
        var desiredDriverCode: String? = null
        var desiredDriverRating: Int? = null
        var paymentFare: Int? = null
        var creditPaymentNo: String? = null
        var routeId: String? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class OtherFees : Serializable {
        var fee: Int? = null
        var displayFeeName: String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Cars : Serializable {
        var car: Car = Car()
        var carTel: String? = null
        var carType: CarTypeInCars? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Car : Serializable {
        var companyCode: String = ""
        var radioNo: String? = null
        var displayRadioNo: String? = null
        var carPoint: Location? = null
        var timeStamp: String = ""
        var carStatus: Int = -1
        var directionDegree: Int? = null
        var plateNoBottom: String? = null
        var plateNoUpper: String? = null
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class CarTypeInCars : Serializable {
        var displayName: String = ""
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ViewInformation : Serializable {
        var topMessage: String? = null
        var dialogTitleWhenOrderAccepted: String? = null
        var dialogMessageWhenOrderAccepted: String? = null
    }
}
