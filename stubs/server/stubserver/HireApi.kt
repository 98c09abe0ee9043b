// Stand-in for the app's backend: hire orders (orderTypes 4-8: sightseeing, other hire, golf pack, model course, own course) — bookable windows from the master's hireSettings, hire areas (circles around the hire companies' points), golf courses, landmarks, model courses (with their pages) and sightseeing spots from the seed, cars and drivers free per car type and time, options and fees, orders stored and read back (CancelOrder, in TaxiApi, hands hire orders here).
package stubserver

import com.fasterxml.jackson.databind.JsonNode
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZonedDateTime
import kotlin.math.ceil
import kotlin.math.roundToInt

/** What an order of [minutes] costs: the car type's hourly fee per half hour begun, less the order type's discount, plus the options. */
class HireFee(val carTypeFee: Int, val discountRate: Int, val options: List<JsonNode>) {
    val optionalFee: Int = options.sumOf { it.path("fee").asInt(0) }
    val discountFee: Int = carTypeFee * discountRate / 100
    val feeBeforeDiscount: Int get() = carTypeFee + optionalFee
    val totalFee: Int get() = feeBeforeDiscount - discountFee

    fun toMap() = linkedMapOf("totalFee" to totalFee, "feeBeforeDiscount" to feeBeforeDiscount, "optionalFee" to optionalFee,
        "discountFee" to discountFee, "discountRate" to discountRate, "carTypeFee" to carTypeFee)
}

/** A hire order as the app sent it ([request] is its hireOrderDispatch object) and what happened to it since. */
class HireOrder(val orderId: String, val userId: Int, val request: JsonNode, val orderedAt: ZonedDateTime,
                val start: LocalDateTime, val end: LocalDateTime, val fee: HireFee) {
    /** GetHireOrderingHistoryDetail calls while no answer was decided. */
    var polls = 0
    var orderResult: Boolean? = null
    var cancelResult: Int? = null
    var displayOrderStatus = HireApi.STATUS_ACCEPTING
    var updatedAt: ZonedDateTime = orderedAt
    val companyCode: String get() = request.path("taxiCompanyCode").asText()
    val orderType: Int get() = request.path("orderType").asInt()
    val carTypeId: Int get() = request.path("carTypeId").asInt()
    val numberCars: Int get() = request.path("numberCars").asInt(1)
    /** Holds its cars and drivers until it is cancelled. */
    val active: Boolean get() = cancelResult == null && orderResult != false
}

class HireApi(private val server: BackendServer) {
    private val state get() = server.state
    private val seed get() = state.seed
    private val hiring get() = seed.path("hireOrdering")

    val orders = linkedMapOf<String, HireOrder>()
    private var nextId = 1

    private val sightseeing get() = seed.path("sightseeing")

    val routes = listOf(
        Route("GetHireModelCourse", Auth.USER, handler = ::getHireModelCourse),
        Route("GetRecommendSightseeingSpot", Auth.USER, handler = ::getRecommendSightseeingSpot),
        Route("GetSightseeingSpots", Auth.USER, handler = ::getSightseeingSpots),
        Route("CheckHireOrderAvailable", Auth.USER, handler = ::checkHireOrderAvailable),
        Route("IsInHireAvailableArea", Auth.USER, handler = ::isInHireAvailableArea),
        Route("GetHireGolfCourse", Auth.USER, handler = ::getHireGolfCourse),
        Route("GetLandmarksForHireOrder", Auth.USER, handler = ::getLandmarksForHireOrder),
        Route("GetHireOptions", Auth.USER, handler = ::getHireOptions),
        Route("GetHireFee", Auth.USER, handler = ::getHireFee),
        Route("HireOrderDispatch", Auth.USER, handler = ::hireOrderDispatch),
        Route("GetHireOrderingHistoryDetail", Auth.USER, handler = ::getHireOrderingHistoryDetail),
    )

    // ---- companies, areas, windows ----

    /** The master's hire company. */
    private fun company(code: String?): JsonNode =
        seed.path("hireCompanies").firstOrNull { it.path("companyCode").asText() == code } ?: throw ApiError(ErrorCode.ITEM)

    /** The stand-in's own data of a hire company: its area, fleet, drivers, fees and options. */
    private fun setup(code: String): JsonNode =
        hiring.path("companies").firstOrNull { it.path("companyCode").asText() == code } ?: throw ApiError(ErrorCode.NO_DATA)

    private fun setting(company: JsonNode, orderType: Int?): JsonNode =
        company.path("hireSettings").firstOrNull { it.path("orderType").asInt() == orderType } ?: throw ApiError(ErrorCode.ITEM)

    private fun point(company: JsonNode) = LatLng(company.path("defaultLatitude").asDouble(), company.path("defaultLongitude").asDouble())

    private fun within(company: JsonNode, p: LatLng, km: Double) = MapsApi.distanceMetres(point(company), p) <= km * 1000

    private fun inArea(company: JsonNode, p: LatLng) = within(company, p, setup(company.path("companyCode").asText()).path("areaRadiusKm").asDouble())

    /**
     * The start and end of the order, checked: the start within the bookable window (from the start of the day
     * acceptableLimitDays ahead — a day more once acceptableLimitHour has passed, Japanese time — to the end of the
     * day a year after that), the end after it, no longer than maxHours, for a golf pack no shorter than golfPackMinMinutes.
     */
    private fun period(c: ApiCall, company: JsonNode, setting: JsonNode): Pair<LocalDateTime, LocalDateTime> {
        val start = c.optText("reserveDatetime")?.let(TaxiApi::parseLocal) ?: throw ApiError(ErrorCode.ITEM)
        val end = c.optText("endDatetime")?.let(TaxiApi::parseLocal) ?: throw ApiError(ErrorCode.ITEM)
        val now = TaxiApi.now().toLocalDateTime()
        val late = "%02d%02d".format(now.hour, now.minute) > setting.path("acceptableLimitHour").asText("2400")
        val first = now.toLocalDate().plusDays(setting.path("acceptableLimitDays").asLong() + if (late) 1 else 0)
        if (start.isBefore(first.atStartOfDay()) || start.isAfter(first.plusDays(365).atTime(23, 59))) throw ApiError(ErrorCode.ITEM)
        val minutes = Duration.between(start, end).toMinutes()
        val shortest = if (setting.path("orderType").asInt() == ORDER_TYPE_GOLF) company.path("golfPackMinMinutes").asLong(1) else 1
        if (minutes < shortest || minutes > setting.path("maxHours").asLong(24) * 60) throw ApiError(ErrorCode.ITEM)
        return start to end
    }

    /** The company's hire car type, or F00092 when it has no such type. */
    private fun carType(company: JsonNode, carTypeId: Int?): JsonNode {
        if (company.path("hireCarTypes").none { it.asInt() == carTypeId }) throw ApiError(ErrorCode.ITEM)
        return seed.path("carTypes").path("hire").first { it.path("hireCarTypeId").asInt() == carTypeId }
    }

    // ---- availability ----

    private fun overlapping(code: String, start: LocalDateTime, end: LocalDateTime) =
        orders.values.filter { it.active && it.companyCode == code && it.start < end && start < it.end }

    /** Cars of the type the company has, less those that orders overlapping the period hold. */
    private fun freeCars(code: String, carTypeId: Int, start: LocalDateTime, end: LocalDateTime): Int =
        (setup(code).path("fleet").firstOrNull { it.path("carTypeId").asInt() == carTypeId }?.path("cars")?.asInt() ?: 0) -
            overlapping(code, start, end).filter { it.carTypeId == carTypeId }.sumOf { it.numberCars }

    private fun freeDrivers(code: String, start: LocalDateTime, end: LocalDateTime): Int =
        setup(code).path("drivers").asInt() - overlapping(code, start, end).sumOf { it.numberCars }

    /** Whether enough cars of the type and drivers are free for the whole period; F00092 for a type or count the company does not offer. */
    private fun checkHireOrderAvailable(c: ApiCall): Any {
        val company = company(c.optText("taxiCompanyCode"))
        val (start, end) = period(c, company, setting(company, c.optInt("orderType")))
        val code = company.path("companyCode").asText()
        val type = carType(company, c.optInt("carTypeId")).path("hireCarTypeId").asInt()
        val wanted = c.optInt("numberCar") ?: 1
        if (wanted < 1 || wanted > company.path("numberMaxCar").asInt(1)) throw ApiError(ErrorCode.ITEM)
        return linkedMapOf("isPosibleCarType" to (freeCars(code, type, start, end) >= wanted),
            "isPosibleDriver" to (freeDrivers(code, start, end) >= wanted))
    }

    /** Inside the company's circle: available. Outside: G00010 (the app then says the place is outside the hire area). */
    private fun isInHireAvailableArea(c: ApiCall): Any {
        val company = company(c.optText("taxiCompanyCode"))
        if (!inArea(company, TaxiApi.latLng(c.req.path("location")))) throw ApiError(ErrorCode.NO_DATA)
        return linkedMapOf("isAvailable" to true, "forwardingRequiredHours" to null)
    }

    // ---- places: golf courses and landmarks ----

    /** The seed's golf courses within the company's golfRangeKm, by prefecture. G00010 when there are none. */
    private fun getHireGolfCourse(c: ApiCall): Any {
        val company = company(c.optText("taxiCompanyCode"))
        val range = setup(company.path("companyCode").asText()).path("golfRangeKm").asDouble()
        val courses = hiring.path("golfCourses").filter { within(company, LatLng(it.path("lat").asDouble(), it.path("lng").asDouble()), range) }
        if (courses.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("prefectures" to courses.groupBy { it.path("prefId").asInt() }.toSortedMap().map { (prefId, list) ->
            linkedMapOf("prefId" to prefId, "prefName" to list.first().path("prefName").asText(), "golfCourses" to list.map {
                linkedMapOf("golfCourseId" to it.path("golfCourseId").asInt(), "golfCourseName" to it.path("golfCourseName").asText(),
                    "golfCourseNameKana" to it.path("golfCourseNameKana").textOrNull(),
                    "golfCourseLat" to it.path("lat").asDouble(), "golfCourseLng" to it.path("lng").asDouble())
            })
        })
    }

    /** The seed's landmarks inside the company's area (of one type when landmarkTypeId is given), by type. G00010 when there are none. */
    private fun getLandmarksForHireOrder(c: ApiCall): Any {
        val company = company(c.optText("companyCode"))
        val typeId = c.optInt("landmarkTypeId")
        val landmarks = hiring.path("landmarks").filter { typeId == null || it.path("landmarkTypeId").asInt() == typeId }
            .filter { inArea(company, LatLng(it.path("lat").asDouble(), it.path("lon").asDouble())) }
        if (landmarks.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        val byType = landmarks.groupBy { it.path("landmarkTypeId").asInt() }
        return mapOf("landmarkTypes" to hiring.path("landmarkTypes").filter { it.path("landmarkTypeId").asInt() in byType }.map { type ->
            linkedMapOf("landmarkTypeId" to type.path("landmarkTypeId").asInt(), "landmarkTypeName" to type.path("landmarkTypeName").asText(),
                "landmarks" to byType.getValue(type.path("landmarkTypeId").asInt()).map {
                    linkedMapOf("landmarkSubtypeId" to it.path("landmarkSubtypeId").takeIf { n -> n.isNumber }?.asInt(),
                        "landmarkSubtypeName" to it.path("landmarkSubtypeName").textOrNull(),
                        "landmarkId" to it.path("landmarkId").asInt(), "displayName" to it.path("displayName").asText(),
                        "location" to linkedMapOf("lat" to it.path("lat").asDouble(), "lon" to it.path("lon").asDouble()),
                        "isSearched" to it.path("isSearched").asBoolean(true))
                })
        })
    }

    // ---- sightseeing: model courses and spots ----

    private fun modelCourse(code: String, id: Int?): JsonNode? =
        sightseeing.path("modelCourses").firstOrNull { it.path("companyCode").asText() == code && it.path("modelCourseId").asInt() == id }

    /** Whether [date] falls in one of the course's seasons ("MM-DD" to "MM-DD"); a course without seasons has no bookable date. */
    private fun bookable(course: JsonNode, date: java.time.LocalDate): Boolean {
        val day = "%02d-%02d".format(date.monthValue, date.dayOfMonth)
        return course.path("seasons").any { day >= it.path("from").asText() && day <= it.path("to").asText() }
    }

    private fun courseAnswer(it: JsonNode): Map<String, Any?> {
        val id = it.path("modelCourseId").asInt()
        return linkedMapOf("modelCourseId" to id, "taxiCompanyCode" to it.path("companyCode").asText(), "modelCourseName" to it.path("modelCourseName").asText(),
            "hourNeeds" to it.path("hourNeeds").numberValue(), "imageUrl" to "{base}images/modelcourse/$id.png", "webUrl" to "{base}Pages/ModelCourse/$id.html")
    }

    /** The company's model courses. G00010 when it has none. */
    private fun getHireModelCourse(c: ApiCall): Any {
        val code = company(c.optText("taxiCompanyCode")).path("companyCode").asText()
        val courses = sightseeing.path("modelCourses").filter { it.path("companyCode").asText() == code }
        if (courses.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("modelCourses" to courses.map(::courseAnswer))
    }

    /** GET Pages/ModelCourse/<id>.html: the course's page (its spots in order, with their pictures). */
    fun modelCoursePage(path: String): Answer {
        val id = Regex("Pages/ModelCourse/([0-9]+)\\.html").matchEntire(path)?.groupValues?.get(1)?.toInt()
        val course = sightseeing.path("modelCourses").firstOrNull { it.path("modelCourseId").asInt() == id } ?: return Answer.text(404, "not found: $path")
        val spots = course.path("spots").mapNotNull { code -> spot(code.asText()) }.joinToString("") {
            "<li><img src=\"{base}images/spot/${it.path("mappleCode").asText()}.png\"><b>${it.path("sightseeingSpotName").asText()}</b> ${it.path("introduction").asText()}</li>"
        }
        return Answer.html(200, "<html><body><h1>${course.path("modelCourseName").asText()}</h1><p>About ${course.path("hourNeeds").asText()} hours</p><ol>$spots</ol></body></html>")
    }

    private fun spot(code: String): JsonNode? = sightseeing.path("spots").firstOrNull { it.path("mappleCode").asText() == code }

    private fun at(s: JsonNode) = LatLng(s.path("lat").asDouble(), s.path("lng").asDouble())

    /** A spot as GetRecommendSightseeingSpot and GetSightseeingSpots answer it (absent address parts as ""). */
    private fun spotAnswer(s: JsonNode): Map<String, Any?> {
        val code = s.path("mappleCode").asText()
        val genre = s.path("genreCode").asText()
        fun text(name: String) = s.path(name).textOrNull()
        return linkedMapOf("mappleCode" to code, "sightseeingSpotName" to text("sightseeingSpotName"), "genreCode" to genre,
            "genreName" to sightseeing.path("genres").path(genre).textOrNull(), "pref" to text("pref"), "county" to (text("county") ?: ""),
            "city" to (text("city") ?: ""), "otherAddress" to (text("otherAddress") ?: ""), "buildingName" to (text("buildingName") ?: ""),
            "sightseeingSpotLat" to s.path("lat").asDouble(), "sightseeingSpotLng" to s.path("lng").asDouble(), "sightseeingSpotStatus" to 0,
            "introduction" to text("introduction"), "copy" to text("copy"), "businessHours" to text("businessHours"), "businessPeriod" to null,
            "closedDay" to text("closedDay"), "closedDayRemarks" to null, "fee" to text("fee"), "feeRemarks" to null, "traffic" to text("traffic"),
            "creditCard" to null, "isExistParking" to s.path("isExistParking").asBoolean(false), "numberParkingLots" to s.path("numberParkingLots").takeIf { it.isNumber }?.asInt(),
            "parkingFee" to text("parkingFee"), "parkingFeeDetail" to null, "parkingFeeRemarks" to null, "isNearStation" to s.path("isNearStation").asBoolean(false),
            "sightseeingSpotTell1" to text("tel"), "sightseeingSpotTellRemarks1" to null, "sightseeingSpotTell2" to null, "sightseeingSpotTellRemarks2" to null,
            "pictureUrl1" to "{base}images/spot/$code.png", "pictureOrientation1" to null, "pictureUrl2" to null, "pictureOrientation2" to null,
            "pictureUrl3" to null, "pictureOrientation3" to null, "pictureUrl4" to null, "pictureOrientation4" to null)
    }

    /** The spots the company recommends (a recommendRank, inside its hire area), in rank order, of one genre if asked, at most maxCount. G00010 when there are none. */
    private fun getRecommendSightseeingSpot(c: ApiCall): Any {
        val company = company(c.optText("companyCode"))
        val genre = c.optText("genreId")
        val spots = sightseeing.path("spots").filter { it.path("recommendRank").isNumber && inArea(company, at(it)) && (genre == null || it.path("genreCode").asText() == genre) }
            .sortedBy { it.path("recommendRank").asInt() }.take(c.optInt("maxCount") ?: Int.MAX_VALUE)
        if (spots.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("sightseeingSpots" to spots.map(::spotAnswer))
    }

    /** Spots within distance metres of lat/lon, nearest first, of the genre and with the keyword in their name or texts if given. G00010 when there are none. */
    private fun getSightseeingSpots(c: ApiCall): Any {
        val centre = LatLng(c.req.path("lat").asDouble(), c.req.path("lon").asDouble())
        val distance = c.optInt("distance") ?: throw ApiError(ErrorCode.ITEM)
        val genre = c.optText("genreId")
        val keyword = c.optText("keyword")?.trim()?.lowercase()
        val spots = sightseeing.path("spots").filter { MapsApi.distanceMetres(centre, at(it)) <= distance }
            .filter { genre == null || it.path("genreCode").asText() == genre }
            .filter { keyword.isNullOrEmpty() || listOf("sightseeingSpotName", "introduction", "copy").any { f -> it.path(f).asText().lowercase().contains(keyword) } }
            .sortedBy { MapsApi.distanceMetres(centre, at(it)) }
        if (spots.isEmpty()) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("sightseeingSpots" to spots.map(::spotAnswer))
    }

    /** An own course's route as the detail answers it: the spots in visiting order; the minutes to the first one from the route the app sent (Google's first leg). */
    private fun originalRoute(req: JsonNode): Map<String, Any?> {
        val route = req.path("originalRouteOrder")
        val spots = route.path("routeSpots").sortedBy { it.path("orderOfVisit").asInt() }
        val firstLeg = runCatching { Json.mapper.readTree(route.path("route").asText()).path("routes").path(0).path("legs").path(0).path("duration").path("value") }.getOrNull()
        val firstMinutes = firstLeg?.takeIf { it.isNumber }?.let { ceil(it.asDouble() / 60).toInt() } ?: spots.firstOrNull()?.let {
            ceil(MapsApi.distanceMetres(TaxiApi.latLng(req.path("departure").path("locationPoint").path("location")),
                TaxiApi.latLng(it.path("spot").path("locationPoint").path("location"))) / (state.speedKmh / 3.6) / 60).toInt()
        } ?: 0
        return linkedMapOf("route" to route.path("route").asText(), "totalHourNeeds" to route.path("totalHourNeeds").asInt(), "firstTransitMinutes" to firstMinutes,
            "routeSpots" to spots.map {
                linkedMapOf("spot" to it.path("spot"), "transitMinutes" to it.path("transitMinutes").takeIf { t -> t.isNumber }?.asInt(),
                    "orderOfVisit" to it.path("orderOfVisit").asInt(), "stayMinuutes" to it.path("stayMinutes").asInt(), "hireSightseeingSpot" to it.path("hireSightseeingSpot").takeIf { h -> h.isObject })
            })
    }

    // ---- options and fees ----

    /** The company's options; one without a fee shows its priceTitleWhenPriceNotDefined. G00010 when it has none. */
    private fun getHireOptions(c: ApiCall): Any {
        val options = setup(company(c.optText("taxiCompanyCode")).path("companyCode").asText()).path("options")
        if (options.isEmpty) throw ApiError(ErrorCode.NO_DATA)
        return mapOf("hireOptions" to options.map {
            linkedMapOf("priceTitleWhenPriceNotDefined" to it.path("priceTitleWhenPriceNotDefined").textOrNull(),
                "hireOptionSettingId" to it.path("hireOptionSettingId").asInt(), "hireOptionName" to it.path("hireOptionName").asText())
        })
    }

    /** The fee of [minutes] of the car type with the chosen options (F00092 for a type or option the company has not). */
    private fun fee(code: String, orderType: Int, carTypeId: Int, minutes: Long, optionIds: List<Int>): HireFee {
        val setup = setup(code)
        val hourly = setup.path("hourlyFees").firstOrNull { it.path("carTypeId").asInt() == carTypeId }?.path("fee")?.asInt()
            ?: throw ApiError(ErrorCode.ITEM)
        val options = optionIds.map { id -> setup.path("options").firstOrNull { it.path("hireOptionSettingId").asInt() == id } ?: throw ApiError(ErrorCode.ITEM) }
        val discount = setup.path("discounts").firstOrNull { it.path("orderType").asInt() == orderType }?.path("percent")?.asInt() ?: 0
        return HireFee((hourly * ceil(minutes / 30.0) / 2).roundToInt(), discount, options)
    }

    private fun optionIds(n: JsonNode) = n.map { it.path("hireOptionSettingId").asInt() }

    /** The fee of the period, car type and options; the pickup must be inside the hire area (G00032). */
    private fun getHireFee(c: ApiCall): Any {
        val company = company(c.optText("taxiCompanyCode"))
        val orderType = c.optInt("orderType")
        val (start, end) = period(c, company, setting(company, orderType))
        val type = carType(company, c.optInt("carTypeId")).path("hireCarTypeId").asInt()
        if (!inArea(company, TaxiApi.latLng(c.req.path("departurePoint").path("location")))) throw ApiError(ErrorCode.OUT_OF_AREA)
        return fee(company.path("companyCode").asText(), orderType!!, type, Duration.between(start, end).toMinutes(), optionIds(c.req.path("hireOptions"))).toMap()
    }

    // ---- orders ----

    /**
     * A new order, checked as the screens check it (period, car type and count, pickup in the area, golf course for a
     * golf pack, passengers and golf bags within the cars' capacity) and against the cars and drivers still free
     * (G00010 when they are not). Undecided until the app has polled it [pollsUntilDecided] times.
     */
    private fun hireOrderDispatch(c: ApiCall): Any {
        val user = c.user
        server.taxi.refusedIfBlocked(user)
        val req = c.req
        val company = company(c.optText("taxiCompanyCode"))
        val code = company.path("companyCode").asText()
        val orderType = c.optInt("orderType")
        val (start, end) = period(c, company, setting(company, orderType))
        val type = carType(company, c.optInt("carTypeId"))
        val typeId = type.path("hireCarTypeId").asInt()
        val cars = c.optInt("numberCars") ?: 1
        if (cars < 1 || cars > company.path("numberMaxCar").asInt(1)) throw ApiError(ErrorCode.ITEM)
        if (!inArea(company, TaxiApi.latLng(req.path("departure").path("locationPoint").path("location")))) throw ApiError(ErrorCode.OUT_OF_AREA)
        if (req.path("passenger").path("numberPassenger").asInt(1) > type.path("maxPassengersCapacity").asInt() * cars) throw ApiError(ErrorCode.ITEM)
        if (orderType == ORDER_TYPE_GOLF) {
            if (!req.path("golfCourseOrder").path("locationPoint").path("location").isObject) throw ApiError(ErrorCode.ITEM)
            if (req.path("numberGolfBag").asInt(0) > type.path("maxLuggareCapacity").asInt() * cars) throw ApiError(ErrorCode.ITEM)
        }
        if (orderType == ORDER_TYPE_MODEL_COURSE) {
            val course = modelCourse(code, req.path("modelCourseOrder").path("modelCourseId").asInt(-1)) ?: throw ApiError(ErrorCode.ITEM)
            if (!bookable(course, start.toLocalDate())) throw ApiError(ErrorCode.NO_DATA)
        }
        if (orderType == ORDER_TYPE_OTHER) {
            // Other hire: the drop-off (sent unless back at the pickup) inside the area, at most 10 route spots.
            if (req.path("destination").isObject && !inArea(company, TaxiApi.latLng(req.path("destination").path("locationPoint").path("location")))) throw ApiError(ErrorCode.OUT_OF_AREA)
            if (req.path("originalRouteOrder").path("routeSpots").size() > 10) throw ApiError(ErrorCode.ITEM)
        }
        if (orderType == ORDER_TYPE_OWN_COURSE) {
            val route = req.path("originalRouteOrder")
            if (route.path("routeSpots").size() !in 1..10 || route.path("routeSpots").any { it.path("stayMinutes").asInt(-1) < 0 } ||
                route.path("totalHourNeeds").asInt() > 720) throw ApiError(ErrorCode.ITEM)
        }
        if (freeCars(code, typeId, start, end) < cars || freeDrivers(code, start, end) < cars) throw ApiError(ErrorCode.NO_DATA)
        val fee = fee(code, orderType!!, typeId, Duration.between(start, end).toMinutes(), optionIds(req.path("hireOptions")))
        val order = HireOrder("H%06d".format(nextId++), user.userId, req.deepCopy(), TaxiApi.now(), start, end, fee)
        orders[order.orderId] = order
        val creditPaymentNo = if (c.optInt("paymentMethod") == 1) "CP" + state.randomDigits(10) else null
        return linkedMapOf("orderId" to order.orderId, "creditPaymentNo" to creditPaymentNo, "displayErrorTitle" to null, "displayErrorMessage" to null)
    }

    /** After [pollsUntilDecided] polls the company has taken the order: its reservation is confirmed. */
    private fun advance(order: HireOrder) {
        if (order.orderResult != null || order.cancelResult != null) return
        if (++order.polls < hiring.path("pollsUntilDecided").asInt(2)) return
        order.orderResult = true
        order.displayOrderStatus = STATUS_RESERVATION_CONFIRMED
        order.updatedAt = TaxiApi.now()
    }

    private fun userOrder(c: ApiCall): HireOrder =
        orders[c.text("orderId")]?.takeIf { it.userId == c.user.userId } ?: throw ApiError(ErrorCode.NO_DATA)

    private fun getHireOrderingHistoryDetail(c: ApiCall): Any {
        val order = userOrder(c)
        advance(order)
        val req = order.request
        val company = company(order.companyCode)
        val sameLocation = req.path("isSameLocation").asBoolean(false)
        val destination = req.path("destination").takeIf { it.isObject && !sameLocation } ?: req.path("departure")
        val detail = linkedMapOf(
            "orderId" to order.orderId, "taxiCompanyCode" to order.companyCode, "taxiCompanyName" to company.path("displayName").asText(),
            "orderType" to order.orderType, "applierName" to req.path("applierName").asText(), "passenger" to req.path("passenger"),
            "carType" to carType(company, order.carTypeId), "numberCars" to order.numberCars, "orderAt" to TaxiApi.iso(order.orderedAt),
            "displayOrderStatus" to order.displayOrderStatus, "orderStatus" to order.displayOrderStatus,
            "reserveDatetime" to req.path("reserveDatetime").asText(), "endDatetime" to req.path("endDatetime").asText(),
            "fareType" to 1, "estimateFare" to order.fee.totalFee, "authAccountId" to req.path("authAccountId").textOrNull(),
            "cars" to emptyList<Any>(), "departure" to req.path("departure"), "destination" to destination,
            "transitPoints" to req.path("transitPoints").takeIf { it.isArray }, "languageCode" to req.path("languageCode").asText(),
            "remarks" to req.path("remarks").textOrNull(), "desiredPaymentMethod" to req.path("paymentMethod").asInt(0),
            "orderUpdatedAt" to TaxiApi.iso(order.updatedAt), "isChecked" to false,
            "hireGolfPackOrder" to if (order.orderType == ORDER_TYPE_GOLF) linkedMapOf("golfCourse" to req.path("golfCourseOrder"),
                "toGolfCourseTransitPoints" to req.path("toGolfCourseTransitPoints").takeIf { it.isArray },
                "numberGolfbag" to req.path("numberGolfBag").asInt(0)) else null,
            "hireModelCourseOrder" to if (order.orderType == ORDER_TYPE_MODEL_COURSE) modelCourse(order.companyCode, req.path("modelCourseOrder").path("modelCourseId").asInt())?.let(::courseAnswer) else null,
            "hireOriginalRouteOrder" to if (order.orderType == ORDER_TYPE_OWN_COURSE || (order.orderType == ORDER_TYPE_OTHER && req.path("originalRouteOrder").isObject)) originalRoute(req) else null,
            "otherFees" to order.fee.options.map { linkedMapOf("displayFeeName" to it.path("hireOptionName").asText(), "fee" to it.path("fee").takeIf { f -> f.isNumber }?.asInt()) },
        )
        val setting = company.path("hireSettings").firstOrNull { it.path("orderType").asInt() == order.orderType }
        val accepted = order.orderResult == true
        return linkedMapOf("orderResult" to order.orderResult, "cancelResult" to order.cancelResult, "order" to detail,
            "viewInformation" to linkedMapOf("showCarDetails" to false, "topMessage" to setting?.path("topMessageForSmpOrder")?.textOrNull(),
                "dialogTitleWhenOrderAccepted" to if (accepted) "Reservation accepted" else null,
                "dialogMessageWhenOrderAccepted" to if (accepted) "${company.path("displayName").asText()} has your reservation for " +
                    "${req.path("reserveDatetime").asText().take(16).replace('T', ' ')}." else null))
    }

    /** CancelOrder of a hire order (through TaxiApi): done at once; a cancel on the day of the ride is a same-day cancel. */
    fun cancelOrder(c: ApiCall): Any? {
        val order = userOrder(c)
        if (order.cancelResult == null) {
            order.cancelResult = 1
            order.displayOrderStatus = if (order.start.toLocalDate() == TaxiApi.now().toLocalDate()) STATUS_CANCEL_ON_THE_DAY else STATUS_CANCEL
            order.updatedAt = TaxiApi.now()
        }
        return null
    }

    companion object {
        const val ORDER_TYPE_OTHER = 5
        const val ORDER_TYPE_GOLF = 6
        const val ORDER_TYPE_MODEL_COURSE = 7
        const val ORDER_TYPE_OWN_COURSE = 8
        const val STATUS_ACCEPTING = 51
        const val STATUS_RESERVATION_CONFIRMED = 53
        const val STATUS_CANCEL = 57
        const val STATUS_CANCEL_ON_THE_DAY = 58
    }
}
