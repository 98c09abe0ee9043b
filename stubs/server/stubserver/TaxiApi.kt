// Stand-in for the app's backend: taxi ordering — business areas (circles around the companies), addresses and searches from the seed's places, empty cars placed around a point, routes and fares, car types, orders whose state moves on as the app polls, cars that drive to the pickup, cancels, order history (with the hire and airport orders).
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt

/** A car of the seed. While [empty] it stands at its offset from whatever point it is looked for around. */
class TaxiCar(n: JsonNode) {
    val companyCode: String = n.path("companyCode").asText()
    val radioNo: String = n.path("radioNo").asText()
    val displayRadioNo: String = n.path("displayRadioNo").asText(radioNo)
    val plateNoUpper: String? = n.path("plateNoUpper").textOrNull()
    val plateNoBottom: String? = n.path("plateNoBottom").textOrNull()
    val carTel: String? = n.path("carTel").textOrNull()
    val carTypeId: Int = n.path("carTypeId").asInt()
    val carColorRgb: String? = n.path("carColorRgb").textOrNull()
    val driverRating: Double? = n.path("driverRating").takeIf { it.isNumber }?.asDouble()
    val northMetres: Double = n.path("northMetres").asDouble()
    val eastMetres: Double = n.path("eastMetres").asDouble()
    val directionDegree: Int = n.path("directionDegree").asInt()
    var empty = true
    /** Where the car is while it serves an order. */
    var at: LatLng? = null

    fun around(p: LatLng) = TaxiApi.offset(p, northMetres, eastMetres)
}

/** An order as the app sent it ([request] is its orderDispatch object) and what happened to it since. */
class TaxiOrder(val orderId: String, val userId: Int, val request: JsonNode, val orderedAt: ZonedDateTime) {
    /** GetTaxiOrderHistoryDetail calls while no answer was decided. */
    var polls = 0
    /** null: still looking for a car; true: accepted. */
    var orderResult: Boolean? = null
    /** null: never cancelled; 0: the company is asked; 1: cancelled; 2: the company refused. */
    var cancelResult: Int? = null
    var displayOrderStatus = TaxiApi.STATUS_UNDER_ARRANGEMENT
    val cars = mutableListOf<TaxiCar>()
    var updatedAt: ZonedDateTime = orderedAt
    /** When its cars took it and set off for the pickup. */
    var acceptedAt: ZonedDateTime? = null
    /** Detail polls since the company was asked to cancel it. */
    var cancelPolls = 0
    val companyCode: String get() = request.path("companyCodes").path(0).asText()
    val orderType: Int get() = request.path("orderType").asInt()
    val departure: LatLng get() = TaxiApi.latLng(request.path("departure").path("locationPoint").path("location"))
    val finished: Boolean get() = cancelResult == TaxiApi.CANCEL_DONE || orderResult == false
}

class TaxiApi(private val server: BackendServer) {
    private val state get() = server.state
    private val seed get() = state.seed
    private val maps = MapsApi(server)
    private val ordering get() = seed.path("taxiOrdering")

    val cars: List<TaxiCar> by lazy { ordering.path("cars").map(::TaxiCar) }
    val orders = linkedMapOf<String, TaxiOrder>()
    private val searches = mutableMapOf<Int, EmptyCarSearch>()
    private val carLookups = mutableMapOf<Int, CarLookup>()
    private val routesById = mutableMapOf<String, Map<String, Any?>>()
    private var nextId = 1

    private class EmptyCarSearch(val center: LatLng, val radius: Int, val maxCars: Int, val companyCodes: List<String>) {
        var polls = 0
    }

    private class CarLookup(val order: TaxiOrder, val cars: List<TaxiCar>) {
        var polls = 0
    }

    val routes = listOf(
        Route("IsInBusinessArea", Auth.USER, handler = ::isInBusinessArea),
        Route("GetAddressByLocation", Auth.USER, handler = ::getAddressByLocation),
        Route("GetLocationByAddress", Auth.USER, handler = ::getLocationByAddress),
        Route("GetEmptyCarsRequest", Auth.USER, handler = ::getEmptyCarsRequest),
        Route("GetEmptyCarsResult", Auth.USER, handler = ::getEmptyCarsResult),
        Route("GetRouteStatus", Auth.USER, handler = ::getRouteStatus),
        Route("GetRouteStatusByRouteId", Auth.USER, handler = ::getRouteStatusByRouteId),
        Route("GetCarTypes", Auth.USER, handler = ::getCarTypes),
        Route("OrderDispatch", Auth.USER, handler = ::orderDispatch),
        Route("GetTaxiOrderHistoryDetail", Auth.USER, handler = ::getTaxiOrderHistoryDetail),
        Route("CancelOrder", Auth.USER, handler = ::cancelOrder),
        Route("GetOrderHistory", Auth.USER, handler = ::getOrderHistory),
        Route("GetCarInfoRequest", Auth.USER, handler = ::getCarInfoRequest),
        Route("GetCarInfoResult", Auth.USER, handler = ::getCarInfoResult),
    )

    // ---- areas ----

    private fun company(code: String?): JsonNode? = seed.path("taxiCompanies").firstOrNull { it.path("taxiCompanyCode").asText() == code }

    private fun inArea(company: JsonNode, p: LatLng): Boolean {
        val area = company.path("serviceArea")
        return MapsApi.distanceMetres(p, LatLng(area.path("lat").asDouble(), area.path("lng").asDouble())) <= area.path("radiusKm").asDouble() * 1000
    }

    private fun companiesAt(p: LatLng): List<JsonNode> = seed.path("taxiCompanies").filter { inArea(it, p) }

    /** The user's account is blocked: G00034 with the title and message the app shows as they come. */
    fun refusedIfBlocked(user: User) {
        if (user.allowOrdering) return
        val entry = seed.path("errorMessages").firstOrNull { it.path("errorCode").asText() == ErrorCode.DISPATCH_PROHIBITED }
        throw ApiError(ErrorCode.DISPATCH_PROHIBITED, linkedMapOf(
            "orderId" to "",
            "displayErrorTitle" to entry?.path("errorTitle")?.textOrNull(),
            "displayErrorMessage" to (user.rankReason ?: entry?.path("errorMessage")?.textOrNull()),
        ))
    }

    /**
     * The companies whose circle holds the point. None: G00032, or G00010 for a destination (the pickup's company
     * takes the ride). With a car type or a number of cars: only companies that offer them (for an airport transfer,
     * orderType 3: airport car types, and only companies serving the airport landmarkId), else G00010.
     */
    private fun isInBusinessArea(c: ApiCall): Any {
        refusedIfBlocked(c.user)
        val at = latLng(c.req.path("location"))
        var found = companiesAt(at)
        if (found.isEmpty()) throw ApiError(if (c.optInt("locationType") == 2) ErrorCode.NO_DATA else ErrorCode.OUT_OF_AREA)
        val airport = c.optInt("orderType") == AIRPORT_TRANSFER
        if (airport) found = found.filter { server.airport.serves(c.optInt("landmarkId"), it) }
        c.optInt("carTypeId")?.let { type -> found = found.filter { co -> co.path(if (airport) "airportTransferCarTypes" else "taxiOrderingCarTypes").any { it.asInt() == type } } }
        c.optInt("numbarCar")?.let { n -> found = found.filter { n <= it.path("numberMaxCar").asInt(1) } }
        if (found.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        val preferred = c.optText("departureTaxiCompanyCode") ?: c.optText("currentLocationTaxiCompanyCode")
        found = found.sortedBy { if (it.path("taxiCompanyCode").asText() == preferred) 0 else 1 }
        return linkedMapOf(
            "taxiCompanies" to found.map { mapOf("taxiCompanyCode" to it.path("taxiCompanyCode").asText(), "telOrderOnly" to false) },
            "requireDestination" to false,
            "hasUnfinishedOrder" to orders.values.any { it.userId == c.user.userId && !it.finished },
            "isInBusinessArea" to true,
            "displayErrorTitle" to null,
            "displayErrorMessage" to null,
        )
    }

    // ---- addresses ----

    /** The nearest named place within [ADDRESS_RANGE_METRES]; "" when there is none (the app then says so). */
    private fun getAddressByLocation(c: ApiCall): Any {
        val at = latLng(c.req.path("location"))
        val place = maps.nearest(at)?.takeIf { MapsApi.distanceMetres(at, it.at) <= ADDRESS_RANGE_METRES }
        return mapOf("address" to (place?.let(::address) ?: ""))
    }

    /** Places whose name, district or city holds the word (case, spaces and dashes aside), best matches first. */
    private fun getLocationByAddress(c: ApiCall): Any {
        val word = plain(c.text("searchWord"))
        if (word.isEmpty()) throw ApiError(ErrorCode.ITEM)
        val hits = maps.places.filter { p -> listOf(p.name, p.district, p.city).any { plain(it).contains(word) } }
            .sortedBy { if (plain(it.name).contains(word)) 0 else 1 }
        return mapOf("locationList" to hits.map { mapOf("name" to it.name, "location" to location(it.at), "address" to address(it)) })
    }

    private fun address(p: Place) = "${p.name}, ${p.district}, ${p.city}"

    private fun plain(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    // ---- empty cars: a search, then its result (the first poll finds it still searching) ----

    private fun getEmptyCarsRequest(c: ApiCall): Any {
        val search = EmptyCarSearch(latLng(c.req.path("currentPoint").path("location")), c.optInt("radius") ?: 500,
            c.optInt("maxCars") ?: 0, c.req.path("companyCodes").map { it.asText() })
        val id = nextId++
        searches[id] = search
        return mapOf("searchingRequestsID" to id)
    }

    private fun getEmptyCarsResult(c: ApiCall): Any {
        val search = searches[c.optInt("searchingRequestsID")] ?: throw ApiError(ErrorCode.NO_DATA)
        if (search.polls++ == 0) return mapOf("requestStatus" to 1, "cars" to null)
        val found = cars.filter { it.empty && it.companyCode in search.companyCodes }
            .map { it to it.around(search.center) }
            .map { (car, at) -> Triple(car, at, MapsApi.distanceMetres(search.center, at).roundToInt()) }
            .filter { it.third <= search.radius }.sortedBy { it.third }
            .let { if (search.maxCars > 0) it.take(search.maxCars) else it }
        return mapOf("requestStatus" to 2, "cars" to found.map { (car, at, metres) ->
            linkedMapOf("companyCode" to car.companyCode, "radioNo" to car.radioNo, "carPoint" to mapOf("location" to location(at)),
                "directionDegree" to car.directionDegree, "distance" to metres, "driverRating" to car.driverRating,
                "predictedArrivalDate" to iso(now().plusSeconds(secondsFor(metres.toDouble()))),
                "carTypeCode" to car.carTypeId.toString(), "carColorRgb" to car.carColorRgb)
        })
    }

    // ---- routes and fares ----

    /**
     * The straight line from the pickup to the destination is the route (a route without toll roads runs the
     * company's detour longer). Fares from the company's fare rule; none without a destination.
     */
    private fun getRouteStatus(c: ApiCall): Any {
        val companyCode = c.text("companyCode")
        val rule = fareRule(companyCode) ?: throw ApiError(ErrorCode.NO_DATA)
        val from = latLng(c.req.path("departure").path("location"))
        val to = c.req.path("destination").path("location").takeIf { it.isObject }?.let(::latLng)
        val useTollRoad = c.req.path("useTollRoad").let { if (it.isBoolean) it.asBoolean() else true }
        val answer = linkedMapOf<String, Any?>("routeId" to "R${nextId++}",
            "pickupFee" to rule.path("pickupFee").asInt(), "reservationFee" to rule.path("reservationFee").asInt(),
            "midnightStartHour" to rule.path("midnightStartHour").asText(), "midnightEndHour" to rule.path("midnightEndHour").asText(),
            "useTollRoad" to useTollRoad)
        if (to != null) {
            val metres = MapsApi.distanceMetres(from, to) * (if (useTollRoad) 1.0 else 1 + rule.path("noTollRoadDetourPercent").asInt() / 100.0)
            val normal = meterFare(rule, metres)
            val midnight = roundTen(normal * rule.path("midnightPercent").asInt(100) / 100.0)
            val prearranged = if (rule.path("prearranged").asBoolean()) roundTen(normal * rule.path("prearrangedPercent").asInt(100) / 100.0) else null
            answer += linkedMapOf("normalFare" to normal, "normalFareForDisabilities" to forDisabilities(rule, normal),
                "midnightFare" to midnight, "midnightFareForDisabilities" to forDisabilities(rule, midnight),
                "prearrangedFare" to prearranged, "prearrangedFareForDisabilities" to prearranged?.let { forDisabilities(rule, it) },
                "routeInfo" to Json.mapper.writeValueAsString(maps.directions(mapOf("origin" to "${from.lat},${from.lng}", "destination" to "${to.lat},${to.lng}"))),
                "requireMinute" to ceil(secondsFor(metres) / 60.0).toInt())
        }
        routesById[answer["routeId"] as String] = answer
        return answer
    }

    private fun getRouteStatusByRouteId(c: ApiCall): Any = routesById[c.text("routeId")] ?: throw ApiError(ErrorCode.NO_DATA)

    private fun fareRule(companyCode: String?): JsonNode? = ordering.path("fareRules").firstOrNull { it.path("taxiCompanyCode").asText() == companyCode }

    /** The base fare up to the base distance, then one step fare per step distance begun. */
    private fun meterFare(rule: JsonNode, metres: Double): Int {
        val over = metres - rule.path("baseMetres").asDouble()
        val steps = if (over <= 0) 0 else ceil(over / rule.path("stepMetres").asDouble()).toInt()
        return rule.path("baseFare").asInt() + steps * rule.path("stepFare").asInt()
    }

    private fun forDisabilities(rule: JsonNode, fare: Int) = roundTen(fare * (100 - rule.path("disabilityDiscountPercent").asInt()) / 100.0)

    private fun roundTen(yen: Double) = ((yen / 10).roundToInt()) * 10

    private fun secondsFor(metres: Double) = (metres / (state.speedKmh / 3.6)).toLong()

    // ---- car types ----

    /** The company's car types of the order's kind: taxi (1, 2), airport transfer (3) or hire (4-8). */
    private fun getCarTypes(c: ApiCall): Any {
        val code = c.text("companyCode")
        val orderType = c.optInt("orderType") ?: 1
        val (kind, companies, idKey, listKey) = when (orderType) {
            3 -> listOf("airport", "taxiCompanies", "airportTransferCarTypeId", "airportTransferCarTypes")
            in 4..8 -> listOf("hire", "hireCompanies", "hireCarTypeId", "hireCarTypes")
            else -> listOf("taxi", "taxiCompanies", "taxiOrderingCarTypeId", "taxiOrderingCarTypes")
        }
        val company = seed.path(companies).firstOrNull { (it.path("taxiCompanyCode").textOrNull() ?: it.path("companyCode").asText()) == code }
            ?: throw ApiError(ErrorCode.NO_DATA)
        val ids = company.path(listKey).map { it.asInt() }
        val types = seed.path("carTypes").path(kind).filter { it.path(idKey).asInt() in ids && it.path("enabled").asBoolean(true) }
            .sortedBy { it.path("displayOrder").asInt() }
        return linkedMapOf("taxiOrderingCarTypes" to null, "airportTransferCarTypes" to null, "hireCarTypes" to null, listKey to types)
    }

    // ---- orders ----

    /** A new order, undecided until the app has polled it a few times (see [advance]). */
    private fun orderDispatch(c: ApiCall): Any {
        if (c.optInt("orderType") == AIRPORT_TRANSFER) return server.airport.orderDispatch(c)
        val user = c.user
        refusedIfBlocked(user)
        val req = c.req
        val company = company(req.path("companyCodes").path(0).textOrNull()) ?: throw ApiError(ErrorCode.ITEM)
        if (!inArea(company, latLng(req.path("departure").path("locationPoint").path("location")))) throw ApiError(ErrorCode.OUT_OF_AREA)
        val orderType = c.optInt("orderType") ?: throw ApiError(ErrorCode.ITEM)
        val numberCars = c.optInt("numberCars") ?: 1
        if (numberCars < 1 || numberCars > company.path("numberMaxCar").asInt(1)) throw ApiError(ErrorCode.ITEM)
        if (orderType in 1..2 && req.path("carTypes").any { t -> company.path("taxiOrderingCarTypes").none { it.asInt() == t.asInt() } }) throw ApiError(ErrorCode.ITEM)
        if (orderType == 2) {
            val at = c.optText("reserveDate")?.let(::parseLocal) ?: throw ApiError(ErrorCode.ITEM)
            if (at.isBefore(now().toLocalDateTime())) throw ApiError(ErrorCode.ITEM)
        }
        val order = TaxiOrder("T%06d".format(nextId++), user.userId, req.deepCopy(), now())
        orders[order.orderId] = order
        val creditPaymentNo = if (c.optInt("paymentMethod") == 1) "CP" + state.randomDigits(10) else null
        return linkedMapOf("orderId" to order.orderId, "creditPaymentNo" to creditPaymentNo, "displayErrorTitle" to null, "displayErrorMessage" to null)
    }

    /**
     * After [pollsUntilDecided] polls a reservation is accepted; an order for now is accepted once enough empty cars
     * of its company and car type stand within [pickupRangeMetres] of the pickup (they take it). Until then it stays
     * undecided. A cancel the company was asked for is answered at the second poll.
     */
    private fun advance(order: TaxiOrder) {
        if (order.cancelResult == CANCEL_ASKED) {
            if (order.cancelPolls++ > 0) decideCancel(order)
            return
        }
        if (order.orderResult != null || order.cancelResult != null) return
        if (++order.polls < ordering.path("pollsUntilDecided").asInt(2)) return
        if (order.orderType == 2) {
            order.orderResult = true
            order.displayOrderStatus = STATUS_RESERVE
        } else {
            val types = order.request.path("carTypes").map { it.asInt() }
            val pickup = order.departure
            val taking = cars.filter { it.empty && it.companyCode == order.companyCode && (types.isEmpty() || it.carTypeId in types) }
                .filter { MapsApi.distanceMetres(pickup, it.around(pickup)) <= ordering.path("pickupRangeMetres").asDouble(3000.0) }
                .sortedBy { MapsApi.distanceMetres(pickup, it.around(pickup)) }
                .take(order.request.path("numberCars").asInt(1))
            if (taking.size < order.request.path("numberCars").asInt(1)) return
            taking.forEach { it.empty = false; it.at = it.around(pickup) }
            order.cars += taking
            order.acceptedAt = now()
            order.orderResult = true
            order.displayOrderStatus = STATUS_WHILE_PICKING_UP
        }
        order.updatedAt = now()
    }

    private fun userOrder(c: ApiCall): TaxiOrder =
        orders[c.text("orderId")]?.takeIf { it.userId == c.user.userId } ?: throw ApiError(ErrorCode.NO_DATA)

    private fun getTaxiOrderHistoryDetail(c: ApiCall): Any {
        val order = userOrder(c)
        advance(order)
        val req = order.request
        val company = company(order.companyCode)
        val firstCarType = req.path("carTypes").path(0).asInt()
        val carType = seed.path("carTypes").path("taxi").firstOrNull { it.path("taxiOrderingCarTypeId").asInt() == firstCarType }
        val route = req.path("routeId").textOrNull()?.let { routesById[it] }
        val detail = linkedMapOf(
            "orderId" to order.orderId, "applierName" to req.path("applierName").asText(), "passenger" to req.path("passenger"),
            "desiredPaymentMethod" to req.path("paymentMethod").asInt(0), "orderAt" to iso(order.orderedAt),
            "orderStatus" to order.displayOrderStatus, "displayOrderStatus" to order.displayOrderStatus,
            "reserveDatetime" to (req.path("reserveDate").textOrNull() ?: iso(order.orderedAt)),
            "departure" to req.path("departure"), "destination" to req.path("destination"),
            "numberCar" to req.path("numberCars").asInt(1), "maxCarQuantity" to company?.path("numberMaxCar")?.asInt(),
            "languageCode" to req.path("languageCode").asText(), "estimateFare" to req.path("estimateFare").takeIf { it.isNumber }?.asInt(),
            "orderType" to order.orderType, "fareType" to req.path("fareType").asInt(1),
            "creditCardEndNumber" to null, "cardExp" to null,
            "reservationFee" to if (order.orderType == 2) route?.get("reservationFee") else null, "pickupFee" to route?.get("pickupFee"),
            "cars" to order.cars.map { car ->
                linkedMapOf("car" to linkedMapOf("companyCode" to car.companyCode, "radioNo" to car.radioNo, "displayRadioNo" to car.displayRadioNo,
                    "carPoint" to car.at?.let { mapOf("location" to location(position(order, car))) }, "timeStamp" to iso(order.updatedAt), "carStatus" to order.displayOrderStatus,
                    "directionDegree" to car.directionDegree, "plateNoBottom" to car.plateNoBottom, "plateNoUpper" to car.plateNoUpper),
                    "carTel" to car.carTel,
                    "carType" to mapOf("displayName" to (seed.path("carTypes").path("taxi").firstOrNull { it.path("taxiOrderingCarTypeId").asInt() == car.carTypeId }?.path("displayName")?.asText() ?: "")))
            },
            "taxiCompanyCode" to order.companyCode, "taxiCompanyName" to company?.path("taxiCompanyName")?.asText(),
            "isChecked" to false, "carType" to carType, "remarks" to req.path("departure").path("memo").textOrNull(), "otherFees" to emptyList<Any>(),
            "orderUpdatedAt" to iso(order.updatedAt), "authAccountId" to req.path("authAccountId").textOrNull(),
            "desiredDriverCode" to req.path("driverCode").textOrNull(), "desiredDriverRating" to req.path("driverRating").takeIf { it.isNumber }?.asInt(),
            "paymentFare" to req.path("paymentFare").takeIf { it.isNumber }?.asInt(), "creditPaymentNo" to null, "routeId" to req.path("routeId").textOrNull(),
        )
        return linkedMapOf("order" to detail, "viewInformation" to viewInformation(order, company), "orderResult" to order.orderResult, "cancelResult" to order.cancelResult)
    }

    /** The texts of the accepted-order dialog: the car and its minutes away, or the reserved time. */
    private fun viewInformation(order: TaxiOrder, company: JsonNode?): Map<String, Any?> {
        val (title, message) = when {
            order.orderResult != true -> null to null
            order.orderType == 2 -> "Reservation accepted" to "A car will come at ${order.request.path("reserveDate").asText().take(16).replace('T', ' ')}."
            else -> "Your taxi is on its way" to order.cars.joinToString(" ") { car ->
                val minutes = ceil(secondsFor(MapsApi.distanceMetres(order.departure, car.at ?: order.departure)) / 60.0).toInt().coerceAtLeast(1)
                "Car ${car.displayRadioNo} arrives in about $minutes min."
            }
        }
        return linkedMapOf("topMessage" to company?.path("topMessageForTaxiOrdering")?.textOrNull(),
            "dialogTitleWhenOrderAccepted" to title, "dialogMessageWhenOrderAccepted" to message)
    }

    /**
     * An order no car has taken yet ends at once (cancelResult 1). Of an accepted order the company is asked (0): the
     * first poll of the detail finds it still asking, the next one has its answer (see [decideCancel]). Hire orders are HireApi's.
     */
    private fun cancelOrder(c: ApiCall): Any? {
        if (c.text("orderId") in server.airport.orders) return server.airport.cancelOrder(c)
        if (c.text("orderId") !in orders) return server.hire.cancelOrder(c)
        val order = userOrder(c)
        when {
            order.cancelResult == CANCEL_DONE -> {}
            order.orderResult == null -> endByCancel(order)
            else -> { order.cancelResult = CANCEL_ASKED; order.cancelPolls = 0 }
        }
        return null
    }

    /**
     * The company refuses (2) once a car is on its way: a car took the order for now, or a reservation's time is less
     * than carLeavesMinutesBefore away. Otherwise the order ends (1).
     */
    private fun decideCancel(order: TaxiOrder) {
        val reservedAt = order.request.path("reserveDate").textOrNull()?.let(::parseLocal)
        val carOnItsWay = order.cars.isNotEmpty() || (order.orderType == 2 && reservedAt != null &&
            !now().toLocalDateTime().isBefore(reservedAt.minusMinutes(ordering.path("carLeavesMinutesBefore").asLong(20))))
        if (carOnItsWay) order.cancelResult = CANCEL_REFUSED else endByCancel(order)
    }

    /** The order ends; its cars are empty again. */
    private fun endByCancel(order: TaxiOrder) {
        order.cancelResult = CANCEL_DONE
        order.displayOrderStatus = STATUS_CANCEL
        order.cars.forEach { it.empty = true; it.at = null }
        order.updatedAt = now()
    }

    // ---- where the order's cars are ----

    /** Where a car of [order] is now: on the straight line from where it took the order to the pickup, at the stand-in's speed. */
    private fun position(order: TaxiOrder, car: TaxiCar): LatLng {
        val from = car.around(order.departure)
        val to = order.departure
        val metres = MapsApi.distanceMetres(from, to)
        val driven = Duration.between(order.acceptedAt ?: now(), now()).toMillis() / 1000.0 * state.speedKmh / 3.6
        val part = if (metres <= 0) 1.0 else (driven / metres).coerceAtMost(1.0)
        return LatLng(from.lat + (to.lat - from.lat) * part, from.lng + (to.lng - from.lng) * part)
    }

    /** A look-up of the order's cars (each must be one of the order's, else G00010), answered by GetCarInfoResult. */
    private fun getCarInfoRequest(c: ApiCall): Any {
        val order = userOrder(c)
        val cars = c.req.path("cars").map { it.path("car") }.map { wanted ->
            order.cars.firstOrNull { it.companyCode == wanted.path("companyCode").asText() && it.radioNo == wanted.path("radioNo").asText() }
                ?: throw ApiError(ErrorCode.NO_DATA)
        }
        if (cars.isEmpty()) throw ApiError(ErrorCode.ITEM)
        val id = nextId++
        carLookups[id] = CarLookup(order, cars)
        return mapOf("taxiLocationRequestID" to id)
    }

    /** The first poll finds the look-up still asking; then each car where it is: picking up (3), arrived (4), or cancelled (11). */
    private fun getCarInfoResult(c: ApiCall): Any {
        val lookup = carLookups[c.optInt("taxiLocationRequestID")]?.takeIf { it.order.userId == c.user.userId } ?: throw ApiError(ErrorCode.NO_DATA)
        if (lookup.polls++ == 0) return mapOf("requestStatus" to 1, "cars" to null)
        val order = lookup.order
        return mapOf("requestStatus" to 2, "cars" to lookup.cars.map { car ->
            val at = position(order, car)
            val carStatus = when {
                order.cancelResult == CANCEL_DONE -> CAR_CANCEL
                MapsApi.distanceMetres(at, order.departure) < 1 -> CAR_ARRIVED
                else -> CAR_PICKING_UP
            }
            mapOf("car" to linkedMapOf("carTel" to car.carTel, "plateNoUpper" to car.plateNoUpper, "plateNoLowwer" to car.plateNoBottom,
                "timestamp" to iso(now()), "companyCode" to car.companyCode, "radioNo" to car.radioNo,
                "directionDegree" to car.directionDegree, "carStatus" to carStatus, "carPoint" to mapOf("location" to location(at))))
        })
    }

    /**
     * The user's taxi and hire orders, newest first (only those not ended with unfinishedOrderOnly); pagingIndex is the
     * last orderId of the page before. G00010 when none is left.
     */
    private fun getOrderHistory(c: ApiCall): Any {
        val uid = c.user.userId
        val taxi = orders.values.filter { it.userId == uid }.map { o ->
            Triple(o.orderedAt, !o.finished, linkedMapOf("orderChecked" to false, "reserveDate" to if (o.orderType == 2) o.request.path("reserveDate").textOrNull() else null,
                "taxiCompanyCode" to o.companyCode, "orderId" to o.orderId, "orderType" to o.orderType,
                "orderStatus" to o.displayOrderStatus, "displayOrderStatus" to o.displayOrderStatus, "orderDate" to iso(o.orderedAt),
                "departure" to o.request.path("departure"),
                "cars" to o.cars.mapIndexed { i, car -> linkedMapOf("doorNo" to car.displayRadioNo, "radioNo" to car.radioNo, "carIndex" to i, "carStatus" to o.displayOrderStatus) },
                "updateDate" to iso(o.updatedAt)))
        }
        val hire = server.hire.orders.values.filter { it.userId == uid }.map { o ->
            Triple(o.orderedAt, o.active, linkedMapOf("orderChecked" to false, "reserveDate" to o.request.path("reserveDatetime").textOrNull(),
                "taxiCompanyCode" to o.companyCode, "orderId" to o.orderId, "orderType" to o.orderType,
                "orderStatus" to o.displayOrderStatus, "displayOrderStatus" to o.displayOrderStatus, "orderDate" to iso(o.orderedAt),
                "departure" to o.request.path("departure"), "cars" to emptyList<Any>(), "updateDate" to iso(o.updatedAt)))
        }
        val mine = (taxi + hire + server.airport.historyEntries(uid)).sortedBy { it.first }.reversed()
            .filter { c.req.path("unfinishedOrderOnly").asBoolean(false).not() || it.second }.map { it.third }
        val from = c.optText("pagingIndex")?.let { id -> mine.indexOfFirst { it["orderId"] == id } + 1 } ?: 0
        val page = mine.drop(from).take((c.optInt("maxCount") ?: 30).coerceAtLeast(1))
        if (page.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("orders" to page)
    }

    companion object {
        const val AIRPORT_TRANSFER = 3
        const val STATUS_UNDER_ARRANGEMENT = 1
        const val STATUS_WHILE_PICKING_UP = 3
        const val STATUS_CANCEL = 6
        const val STATUS_RESERVE = 8
        const val CANCEL_ASKED = 0
        const val CANCEL_DONE = 1
        const val CANCEL_REFUSED = 2
        const val CAR_PICKING_UP = 3
        const val CAR_ARRIVED = 4
        const val CAR_CANCEL = 11
        const val ADDRESS_RANGE_METRES = 3000.0
        val TOKYO: ZoneId = ZoneId.of("Asia/Tokyo")
        private val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

        fun now(): ZonedDateTime = ZonedDateTime.now(TOKYO)
        fun iso(t: ZonedDateTime): String = t.format(ISO)

        /** The app's dates are Japanese wall-clock time, "yyyy-MM-ddTHH:mm:ss.SSS" with or without a zone. */
        fun parseLocal(s: String): LocalDateTime? = runCatching { LocalDateTime.parse(s.take(23)) }.getOrNull()

        fun latLng(n: JsonNode) = LatLng(n.path("lat").asDouble(), n.path("lon").asDouble())

        fun location(p: LatLng) = linkedMapOf("lat" to p.lat, "lon" to p.lng)

        fun offset(p: LatLng, northMetres: Double, eastMetres: Double) =
            LatLng(p.lat + northMetres / 111_320.0, p.lng + eastMetres / (111_320.0 * cos(Math.toRadians(p.lat))))
    }
}
