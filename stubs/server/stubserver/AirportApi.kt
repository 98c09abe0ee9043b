// Stand-in for the app's backend: airport transfer (orderType 3) — the airports of the seed with their margin times, setting URLs and additional fees, the landmarks around them, options, fixed fares from the distance and the car type, flights looked up by code and date, airport orders (one way, or a return leg linked to its outward order) stored, read back and cancelled (OrderDispatch, CancelOrder and GetOrderHistory in TaxiApi hand airport orders here).
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import kotlin.math.ceil
import kotlin.math.roundToInt

/** An airport order as the app sent it ([request] is its orderDispatch object) and what happened to it since. */
class AirportOrder(val orderId: String, val userId: Int, val request: JsonNode, val orderedAt: ZonedDateTime,
                   val airport: JsonNode, val reserveAt: LocalDateTime) {
    /** GetAirportTransferOrderHistoryDetail calls while no answer was decided. */
    var polls = 0
    var orderResult: Boolean? = null
    /** null: never cancelled; 0: asked; 1: cancelled; 2: refused. */
    var cancelResult: Int? = null
    var displayOrderStatus = TaxiApi.STATUS_UNDER_ARRANGEMENT
    var updatedAt: ZonedDateTime = orderedAt
    val companyCode: String get() = request.path("companyCodes").path(0).asText()
    val orderType: Int get() = request.path("orderType").asInt()
    val flightType: Int get() = request.path("airpotTransferOrders").path("flightType").asInt()
    val roundTripTargetOrderId: String? get() = request.path("airpotTransferOrders").path("roundTripTargetOrderId").textOrNull()
    val finished: Boolean get() = cancelResult == TaxiApi.CANCEL_DONE || orderResult == false
}

class AirportApi(private val server: BackendServer) {
    private val state get() = server.state
    private val seed get() = state.seed
    private val transfer get() = seed.path("airportTransfer")

    val orders = linkedMapOf<String, AirportOrder>()
    private var nextId = 1

    val routes = listOf(
        Route("GetAirportTransferSpot", Auth.USER, handler = ::getAirportTransferSpot),
        Route("GetLandmarksForAirportTransfer", Auth.USER, handler = ::getLandmarksForAirportTransfer),
        Route("GetAirportTransferOptions", Auth.USER, handler = ::getAirportTransferOptions),
        Route("GetAirportTransferFare", Auth.USER, handler = ::getAirportTransferFare),
        Route("GetFlightInfo", Auth.USER, handler = ::getFlightInfo),
        Route("GetAirportTransferOrderHistoryDetail", Auth.USER, handler = ::getAirportTransferOrderHistoryDetail),
    )

    // ---- airports ----

    fun airport(landmarkId: Int?): JsonNode? = transfer.path("airports").firstOrNull { it.path("landmarkId").asInt() == landmarkId }

    /** Whether [company] (a seed taxi company) serves the airport [landmarkId]. */
    fun serves(landmarkId: Int?, company: JsonNode): Boolean =
        airport(landmarkId)?.path("companies")?.any { it.asText() == company.path("taxiCompanyCode").asText() } == true

    private fun servedAirport(landmarkId: Int?, companyCode: String?): JsonNode {
        val airport = airport(landmarkId) ?: throw ApiError(ErrorCode.NO_DATA)
        if (companyCode != null && airport.path("companies").none { it.asText() == companyCode }) throw ApiError(ErrorCode.NO_DATA)
        return airport
    }

    private fun at(airport: JsonNode) = LatLng(airport.path("lat").asDouble(), airport.path("lon").asDouble())

    private fun toAirport(pickupPattern: Int?) = pickupPattern == PICKUP_TO_AIRPORT

    /** The airport's additional fees that apply at [time] (those with hours only between fromHour and toHour). */
    private fun feesAt(airport: JsonNode, time: LocalDateTime?): List<JsonNode> = airport.path("additionalFees").filter { fee ->
        if (!fee.has("fromHour") || time == null) true
        else time.hour >= fee.path("fromHour").asInt() && time.hour < fee.path("toHour").asInt()
    }

    private fun spot(airport: JsonNode, fees: List<JsonNode>) = linkedMapOf(
        "landmark" to linkedMapOf("landmarkId" to airport.path("landmarkId").asInt(), "displayName" to airport.path("displayName").asText(),
            "landmarkTypeId" to airport.path("landmarkTypeId").asInt(), "landmarkSubtypeId" to null,
            "location" to TaxiApi.location(at(airport)), "letterCode" to airport.path("letterCode").asText()),
        "topMessageForSmpOrder" to airport.path("topMessageForSmpOrder").textOrNull(),
        "bottomMessageForSmpOrder" to airport.path("bottomMessageForSmpOrder").textOrNull(),
        "isFreeCarTypeFare" to airport.path("isFreeCarTypeFare").asBoolean(false),
        "additionalFeeSettings" to fees.map { fee ->
            linkedMapOf("airportTransferAdditionalFeeSettingId" to fee.path("airportTransferAdditionalFeeSettingId").asInt(),
                "airportTransferOptionName" to fee.path("airportTransferOptionName").asText(), "fee" to fee.path("fee").takeIf { it.isNumber }?.asInt(),
                "toAirportEnabled" to fee.path("toAirportEnabled").asBoolean(), "fromAirportEnabled" to fee.path("fromAirportEnabled").asBoolean())
        },
        "airportTransferSettings" to linkedMapOf("toAirportMarginTime" to airport.path("toAirportMarginTime").asInt(),
            "fromAirportMarginTime" to airport.path("fromAirportMarginTime").asInt(), "airportTransferSettingUrls" to airport.path("settingUrls")),
    )

    /**
     * Without getMarginTime / getAdditionalFee: every airport. With them: the one airport (served by the company), its
     * margin times and the additional fees that apply at the reservation time.
     */
    private fun getAirportTransferSpot(c: ApiCall): Any {
        val fee = c.req.path("getAdditionalFee").takeIf { it.isObject }
        val margin = c.req.path("getMarginTime").takeIf { it.isObject }
        val query = fee ?: margin ?: return mapOf("airportTransferSpots" to transfer.path("airports").map { spot(it, it.path("additionalFees").toList()) })
        val airport = servedAirport(query.path("landmarkId").asInt(), query.path("taxiCompanyCode").textOrNull())
        val time = fee?.path("reserveDatetime")?.textOrNull()?.let(TaxiApi::parseLocal)
        return mapOf("airportTransferSpots" to listOf(spot(airport, feesAt(airport, time))))
    }

    /** The landmark types with the landmarks offered for the airport (types without any left out). */
    private fun getLandmarksForAirportTransfer(c: ApiCall): Any {
        val id = airport(c.optInt("landmarkId"))?.path("landmarkId")?.asInt() ?: throw ApiError(ErrorCode.NO_DATA)
        val mine = transfer.path("landmarks").filter { l -> l.path("airports").any { it.asInt() == id } }
        return mapOf("landmarkTypes" to transfer.path("landmarkTypes").mapNotNull { type ->
            val landmarks = mine.filter { it.path("landmarkTypeId").asInt() == type.path("landmarkTypeId").asInt() }
            if (landmarks.isEmpty()) null else linkedMapOf("landmarkTypeId" to type.path("landmarkTypeId").asInt(),
                "landmarkTypeName" to type.path("landmarkTypeName").asText(),
                "landmarks" to landmarks.map {
                    linkedMapOf("landmarkId" to it.path("landmarkId").asInt(), "landmarkSubtypeId" to it.path("landmarkSubtypeId").takeIf { s -> s.isNumber }?.asInt(),
                        "landmarkSubtypeName" to it.path("landmarkSubtypeName").textOrNull(), "displayName" to it.path("displayName").asText(),
                        "location" to TaxiApi.location(LatLng(it.path("lat").asDouble(), it.path("lon").asDouble())))
                })
        })
    }

    /** The transfer settings with the airport's margin times. */
    private fun settings(airport: JsonNode): Map<String, Any?> = linkedMapOf<String, Any?>().apply {
        transfer.path("settings").fields().forEach { (k, v) -> put(k, if (v.isBoolean) v.asBoolean() else v.asInt()) }
        put("toAirportMarginTime", airport.path("toAirportMarginTime").asInt())
        put("fromAirportMarginTime", airport.path("fromAirportMarginTime").asInt())
    }

    private fun getAirportTransferOptions(c: ApiCall): Any {
        val airport = servedAirport(c.optInt("landmarkId"), c.optText("taxiCompanyCode"))
        return linkedMapOf("airportTransferOptions" to transfer.path("options"), "airportTransferSettings" to settings(airport))
    }

    // ---- fares ----

    private fun fareRule(companyCode: String?): JsonNode =
        transfer.path("fareRules").firstOrNull { it.path("taxiCompanyCode").asText() == companyCode } ?: throw ApiError(ErrorCode.NO_DATA)

    private fun carType(company: JsonNode, carTypeId: Int?): JsonNode {
        if (company.path("airportTransferCarTypes").none { it.asInt() == carTypeId }) throw ApiError(ErrorCode.ITEM)
        return seed.path("carTypes").path("airport").first { it.path("airportTransferCarTypeId").asInt() == carTypeId }
    }

    private fun company(code: String?): JsonNode =
        seed.path("taxiCompanies").firstOrNull { it.path("taxiCompanyCode").asText() == code } ?: throw ApiError(ErrorCode.ITEM)

    /** Per car: the base fare and a rate per kilometre begun of the straight line, rounded up to roundUpYen. */
    private fun fixedFare(rule: JsonNode, from: LatLng, to: LatLng): Int {
        val km = ceil(MapsApi.distanceMetres(from, to) / 1000).toInt()
        val round = rule.path("roundUpYen").asInt(100)
        val yen = rule.path("baseFare").asInt() + km * rule.path("yenPerKm").asInt()
        return ((yen + round - 1) / round) * round
    }

    private fun midnight(rule: JsonNode, time: LocalDateTime): Boolean =
        time.hour >= rule.path("midnightFromHour").asInt(22) || time.hour < rule.path("midnightToHour").asInt(5)

    /** The fixed fare between the point and the airport for the cars, its midnight rate, the car type's fee, the reservation fee where the car type needs one, and the airport's additional fees. */
    private fun getAirportTransferFare(c: ApiCall): Any {
        val companyCode = c.text("taxiCompanyCode")
        val airport = servedAirport(c.optInt("landmarkId"), companyCode)
        val rule = fareRule(companyCode)
        val type = carType(company(companyCode), c.optInt("airportTransferCarTypeId"))
        val time = c.optText("reserveDate")?.let(TaxiApi::parseLocal) ?: throw ApiError(ErrorCode.ITEM)
        val cars = c.optInt("numberCar") ?: 1
        val fare = fixedFare(rule, TaxiApi.latLng(c.req.path("locationPoint").path("location")), at(airport)) * cars
        val toAirport = toAirport(c.optInt("pickupPattern"))
        return linkedMapOf(
            "fareType" to FARE_FIXED, "airportTransferFare" to fare,
            "isMidnight" to midnight(rule, time), "midnightFare" to roundHundred(fare * rule.path("midnightPercent").asInt(100) / 100.0),
            "carTypeFee" to type.path("fare").asInt() * cars, "pickupFee" to rule.path("pickupFee").asInt(),
            "timeDesignationFee" to if (type.path("needsReservationFee").asBoolean()) rule.path("timeDesignationFee").asInt() else 0, "conditionMemo" to null,
            "additionalFeeSettings" to feesAt(airport, time).filter { it.path(if (toAirport) "toAirportEnabled" else "fromAirportEnabled").asBoolean() }
                .map { mapOf("airportTransferOptionName" to it.path("airportTransferOptionName").asText(), "fee" to it.path("fee").takeIf { f -> f.isNumber }?.asInt()) },
        )
    }

    private fun roundHundred(yen: Double) = (yen / 100).roundToInt() * 100

    // ---- flights ----

    /** The seed's flight of that code on the date asked (flights fly daily); success without a flight when there is none. */
    private fun getFlightInfo(c: ApiCall): Any? {
        val code = c.text("flightCode").uppercase().filter { it.isLetterOrDigit() }
        val day = c.optText("flightDateTime")?.let(TaxiApi::parseLocal)?.toLocalDate() ?: throw ApiError(ErrorCode.ITEM)
        val flight = transfer.path("flights").firstOrNull { it.path("flightCode").asText() == code } ?: return null
        val departs = LocalTime.parse(flight.path("departureTime").asText())
        val arrives = LocalTime.parse(flight.path("arrivalTime").asText())
        val arrivalDay = if (arrives.isBefore(departs)) day.plusDays(1) else day
        return linkedMapOf("departureAirportIataCode" to flight.path("departureAirport").asText(), "departureDate" to isoDay(day),
            "departureTime" to flight.path("departureTime").asText(), "arrivalAirportIataCode" to flight.path("arrivalAirport").asText(),
            "arrivalDate" to isoDay(arrivalDay), "arrivalTime" to flight.path("arrivalTime").asText())
    }

    private fun isoDay(day: LocalDate) = "${day}T00:00:00.000"

    // ---- orders ----

    /**
     * An airport order, from TaxiApi's OrderDispatch: the airport end (the destination of a ride to the airport,
     * flightType 1; the departure of one from it, flightType 2) must be an airport the company serves, the other end
     * in the company's area, the car type one of its airport car types, the pickup no sooner than the airport's margin
     * time from now, the flight named where the settings need it; a return leg names the user's outward order.
     */
    fun orderDispatch(c: ApiCall): Any {
        val user = c.user
        server.taxi.refusedIfBlocked(user)
        val req = c.req
        val company = company(req.path("companyCodes").path(0).textOrNull())
        val companyCode = company.path("taxiCompanyCode").asText()
        val transferOrder = req.path("airpotTransferOrders")
        val flightType = transferOrder.path("flightType").asInt()
        if (flightType != FLIGHT_DEPARTURE && flightType != FLIGHT_LANDING) throw ApiError(ErrorCode.ITEM)
        val (airportEnd, otherEnd) = if (flightType == FLIGHT_DEPARTURE) req.path("destination") to req.path("departure") else req.path("departure") to req.path("destination")
        val airport = servedAirport(airportEnd.path("landmarkId").takeIf { it.isNumber }?.asInt(), companyCode)
        val area = company.path("serviceArea")
        val point = TaxiApi.latLng(otherEnd.path("locationPoint").path("location"))
        if (MapsApi.distanceMetres(point, LatLng(area.path("lat").asDouble(), area.path("lng").asDouble())) > area.path("radiusKm").asDouble() * 1000) throw ApiError(ErrorCode.OUT_OF_AREA)
        carType(company, req.path("carTypes").path(0).takeIf { it.isNumber }?.asInt())
        val numberCars = c.optInt("numberCars") ?: 1
        if (numberCars < 1 || numberCars > company.path("numberMaxCar").asInt(1)) throw ApiError(ErrorCode.ITEM)
        val reserveAt = c.optText("reserveDate")?.let(TaxiApi::parseLocal) ?: throw ApiError(ErrorCode.ITEM)
        val marginMinutes = airport.path(if (flightType == FLIGHT_DEPARTURE) "toAirportMarginTime" else "fromAirportMarginTime").asLong()
        if (reserveAt.isBefore(TaxiApi.now().toLocalDateTime().plusMinutes(marginMinutes).withSecond(0).withNano(0))) throw ApiError(ErrorCode.ITEM)
        if (transfer.path("settings").path("needsFlightNumber").asBoolean() &&
            (transferOrder.path("flightCode").textOrNull().isNullOrBlank() || transferOrder.path("flightDatetime").textOrNull() == null)) throw ApiError(ErrorCode.ITEM)
        transferOrder.path("roundTripTargetOrderId").textOrNull()?.let { id ->
            if (orders[id]?.userId != user.userId) throw ApiError(ErrorCode.ITEM)
        }
        val order = AirportOrder("A%06d".format(nextId++), user.userId, req.deepCopy(), TaxiApi.now(), airport, reserveAt)
        orders[order.orderId] = order
        val creditPaymentNo = if (c.optInt("paymentMethod") == 1) "CP" + state.randomDigits(10) else null
        return linkedMapOf("orderId" to order.orderId, "creditPaymentNo" to creditPaymentNo, "displayErrorTitle" to null, "displayErrorMessage" to null)
    }

    /** After pollsUntilDecided polls the reservation is accepted; a cancel asked for is decided at the next poll. */
    private fun advance(order: AirportOrder) {
        if (order.cancelResult == TaxiApi.CANCEL_ASKED) {
            if (cancelTooLate(order)) order.cancelResult = TaxiApi.CANCEL_REFUSED
            else {
                order.cancelResult = TaxiApi.CANCEL_DONE
                order.displayOrderStatus = TaxiApi.STATUS_CANCEL
            }
            order.updatedAt = TaxiApi.now()
            return
        }
        if (order.orderResult != null || order.cancelResult != null) return
        if (++order.polls < transfer.path("pollsUntilDecided").asInt(2)) return
        order.orderResult = true
        order.displayOrderStatus = STATUS_RESERVE_AIRPORT_TRANSFER
        order.updatedAt = TaxiApi.now()
    }

    /** Less than cancelMarginTime minutes before the pickup, the company no longer takes a cancel. */
    private fun cancelTooLate(order: AirportOrder): Boolean =
        !TaxiApi.now().toLocalDateTime().isBefore(order.reserveAt.minusMinutes(transfer.path("settings").path("cancelMarginTime").asLong()))

    private fun userOrder(c: ApiCall): AirportOrder =
        orders[c.text("orderId")]?.takeIf { it.userId == c.user.userId } ?: throw ApiError(ErrorCode.NO_DATA)

    /** From TaxiApi's CancelOrder: an undecided order ends at once; of an accepted one the company is asked (see [advance]). */
    fun cancelOrder(c: ApiCall): Any? {
        val order = userOrder(c)
        when {
            order.cancelResult == TaxiApi.CANCEL_DONE -> {}
            order.orderResult == null -> {
                order.cancelResult = TaxiApi.CANCEL_DONE
                order.displayOrderStatus = TaxiApi.STATUS_CANCEL
                order.updatedAt = TaxiApi.now()
            }
            else -> order.cancelResult = TaxiApi.CANCEL_ASKED
        }
        return null
    }

    private fun getAirportTransferOrderHistoryDetail(c: ApiCall): Any {
        val order = userOrder(c)
        advance(order)
        val req = order.request
        val company = company(order.companyCode)
        val rule = fareRule(order.companyCode)
        val type = carType(company, req.path("carTypes").path(0).asInt())
        val transferOrder = req.path("airpotTransferOrders")
        val toAirport = order.flightType == FLIGHT_DEPARTURE
        val additional = order.airport.path("additionalFees").filter { f ->
            transferOrder.path("airportTransferAdditionalFees").any { it.asInt() == f.path("airportTransferAdditionalFeeSettingId").asInt() }
        }
        val options = transfer.path("options").filter { o ->
            transferOrder.path("airportTransferOptions").any { it.asInt() == o.path("airportTransferOptionSettingId").asInt() }
        }
        val otherFees = additional.map { linkedMapOf("fee" to it.path("fee").takeIf { f -> f.isNumber }?.asInt(), "otherFeeType" to FEE_FIXED_OPTION,
            "displayFeeName" to it.path("airportTransferOptionName").asText(), "optionFessIndex" to it.path("airportTransferAdditionalFeeSettingId").asInt()) } +
            options.map { linkedMapOf("fee" to it.path("fee").takeIf { f -> f.isNumber }?.asInt(), "otherFeeType" to FEE_SELECTION_OPTION,
                "displayFeeName" to it.path("airportTransferOptionName").asText(), "optionFessIndex" to it.path("airportTransferOptionSettingId").asInt()) }
        val detail = linkedMapOf(
            "orderId" to order.orderId, "orderType" to order.orderType, "applierName" to req.path("applierName").asText(), "passenger" to req.path("passenger"),
            "desiredPaymentMethod" to req.path("paymentMethod").asInt(0), "orderAt" to TaxiApi.iso(order.orderedAt),
            "orderStatus" to order.displayOrderStatus, "displayOrderStatus" to order.displayOrderStatus,
            "reserveDatetime" to req.path("reserveDate").asText(), "fareType" to req.path("fareType").asInt(1),
            "cars" to emptyList<Any>(), "taxiCompanyCode" to order.companyCode, "taxiCompanyName" to company.path("taxiCompanyName").asText(),
            "carType" to type, "departure" to req.path("departure"), "destination" to req.path("destination"),
            "numberCar" to req.path("numberCars").asInt(1), "language" to req.path("languageCode").asText(),
            "estimateFare" to req.path("estimateFare").takeIf { it.isNumber }?.asInt(), "otherFees" to otherFees,
            "pickupFee" to rule.path("pickupFee").asInt(), "reservationFee" to if (type.path("needsReservationFee").asBoolean()) rule.path("timeDesignationFee").asInt() else null,
            "remarks" to req.path("departure").path("memo").textOrNull(), "isChecked" to false, "maxCarQuantity" to company.path("numberMaxCar").asInt(),
            "orderUpdatedAt" to TaxiApi.iso(order.updatedAt), "authAccountId" to req.path("authAccountId").textOrNull(), "creditPaymentNo" to null,
            "creditCardEndNumber" to null, "cardExp" to null, "desiredDriverCode" to null, "desiredDriverRating" to null, "paymentFare" to null,
            "airportTransferOrder" to linkedMapOf("flightCode" to transferOrder.path("flightCode").textOrNull(),
                "flightDatetime" to transferOrder.path("flightDatetime").textOrNull(), "roundTripTargetOrderId" to order.roundTripTargetOrderId,
                "flightType" to order.flightType),
        )
        val accepted = order.orderResult == true
        val settings = transfer.path("settings")
        return linkedMapOf("orderResult" to order.orderResult, "cancelResult" to order.cancelResult, "order" to detail,
            "viewInformation" to linkedMapOf(
                "topMessage" to null, "topMessageForSmpOrder" to order.airport.path("topMessageForSmpOrder").textOrNull(),
                "bottomMessageForSmpOrder" to order.airport.path("bottomMessageForSmpOrder").textOrNull(),
                "cancelDelayDays" to settings.path("cancelDelayDays").asInt(), "cancelMarginTime" to settings.path("cancelMarginTime").asInt(),
                "needsFlightNumber" to settings.path("needsFlightNumber").asBoolean(), "showCarDetails" to false,
                "dialogTitleWhenOrderAccepted" to if (accepted) "Airport transfer reserved" else null,
                "dialogMessageWhenOrderAccepted" to if (accepted) "A car will pick you up at ${req.path("departure").path("displayAddress").asText()} " +
                    "on ${req.path("reserveDate").asText().take(16).replace('T', ' ')}" + (if (toAirport) "." else " after flight ${transferOrder.path("flightCode").asText()}.") else null,
                "callcenterPhoneNumber" to company.path("callcenterPhoneNumber").asText(), "cancelPoricyURL" to company.path("cancelPolicyURL").asText()))
    }

    /** The user's airport orders as GetOrderHistory lists them: (ordered at, not ended, entry). */
    fun historyEntries(userId: Int): List<Triple<ZonedDateTime, Boolean, Map<String, Any?>>> = orders.values.filter { it.userId == userId }.map { o ->
        Triple(o.orderedAt, !o.finished, linkedMapOf("orderChecked" to false, "reserveDate" to o.request.path("reserveDate").textOrNull(),
            "taxiCompanyCode" to o.companyCode, "orderId" to o.orderId, "orderType" to o.orderType,
            "orderStatus" to o.displayOrderStatus, "displayOrderStatus" to o.displayOrderStatus, "orderDate" to TaxiApi.iso(o.orderedAt),
            "departure" to o.request.path("departure"), "cars" to emptyList<Any>(), "updateDate" to TaxiApi.iso(o.updatedAt)))
    }

    companion object {
        const val FLIGHT_DEPARTURE = 1
        const val FLIGHT_LANDING = 2
        const val PICKUP_TO_AIRPORT = 0
        const val FARE_FIXED = 1
        const val FEE_FIXED_OPTION = 1
        const val FEE_SELECTION_OPTION = 2
        const val STATUS_RESERVE_AIRPORT_TRANSFER = 41
    }
}
