/*
 * Checks the order history list and the taxi, hire and airport transfer detail screens under
 * Robolectric. Each test first creates orders by posting straight to the server's API with the
 * signed-in user's token and app key, in the shape the ordering screens send, so it starts from
 * known orders without walking through ordering. It then drives the app from the top page into the
 * history list and a row, and checks results on screen through driver.top and in the server's
 * state through withState. The lazy session is created on the first api call, and every order
 * helper goes through api. Each test gets a fresh driver, stopped after the test.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.JsonNode
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.view.activity.history.AirportTransferOrderHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.history.CarLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.history.ConfirmLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HireOrderingHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HistoryTopActivity
import jp.co.zalvetia.smart.Main.view.activity.history.TaxiOrderHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutCompany.AboutCompanyActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.TaxiApi
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The order history, a taxi order's detail (route, car, pickup, cancel, order again), a hire order's and an airport order's detail, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val driver = AppDriver()
    private val server get() = driver.server
    /**
     * Signed in on first use, which is the first api call. Its token and app key go with every api
     * request.
     */
    private val session by lazy { server.signIn(1001) }
    /**
     * Searches the whole window by default. A RecyclerView row's itemView can be passed as root to
     * read a view inside that one row, as is done for the car's radio number.
     */
    private fun text(id: Int, root: View = driver.top.window.decorView) = root.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    /** Presses the cancel dialog's "Cancel order" button (its title says the same). */
    /** Cancels the order on the detail screen, confirming; the outcome [message] is closed. */
    private fun cancelOnDetail(message: Int) {
        // Both dialogs are matched by their text. The confirmation's positive button is pressed
        // directly through the latest AlertDialog shown.
        driver.click(R.id.orderCancelButton)
        driver.waitDialog(str(R.string.dialog_message_cancel))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the click on the confirmation be handled before the outcome dialog is looked for.
        driver.pump(0.3)
        driver.waitDialog(str(message))
        driver.pressDialogButton(str(R.string.btn_close))
    }

    /**
     * getMapAsync answers through a callback, so the map is captured into a local and the looper
     * is pumped for up to 5 seconds. map!! throws if the map never arrives.
     */
    private fun map(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    // ---- orders made through the stand-in's API, as the ordering screens send them ----

    /** Calls the stand-in's API as the app does (user token, app key) and returns the answer's response. */
    private fun api(name: String, body: Map<String, Any?>): JsonNode {
        // A blocking HTTP call made from the test thread, separate from the app's own client.
        val connection = URL(server.baseUrl + "api/v1/$name").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer ${session.userToken}")
        // The body is wrapped under the call name with its first letter lowered, and appKey is
        // added to it. So OrderDispatch sends {"orderDispatch": {..., "appKey": ...}}.
        val wrapper = name.replaceFirstChar { it.lowercase() }
        connection.outputStream.use { it.write(Utils.mapper.writeValueAsBytes(mapOf(wrapper to body + ("appKey" to session.appKey)))) }
        val answer = Utils.mapper.readTree(connection.inputStream)
        // A false or absent success flag fails the test with the call name and the whole answer.
        // Only the response node is returned, so callers read fields such as orderId from it.
        check(answer.path("success").asBoolean()) { "$name: $answer" }
        return answer.path("response")
    }

    /**
     * The address and the display address take the same text. The point is nested as
     * locationPoint.location with lat and lon, and GetRouteStatus is given that locationPoint map
     * on its own.
     */
    private fun place(name: String, lat: Double, lon: Double) = mapOf("displayAddress" to name, "address" to name, "isLandmark" to false,
        "locationPoint" to mapOf("location" to mapOf("lat" to lat, "lon" to lon)))

    private val gion = place("Gion, Higashiyama Ward, Kyoto", 35.0037, 135.7788)
    private val kiyomizu = place("Kiyomizu-dera, Higashiyama Ward, Kyoto", 34.9949, 135.785)
    /**
     * Produces a local date-time with milliseconds and no zone, so 10:00 becomes "…T10:00:00.000".
     */
    private fun iso(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))

    /** A Kyoto taxi from Gion to Kiyomizu-dera: for now, or reserved at [reserveAt] (Japanese time); a prearranged fare with [routeId]. */
    private fun orderTaxi(reserveAt: LocalDateTime? = null, routeId: String? = null): String = api("OrderDispatch", mapOf(
        "orderType" to if (reserveAt == null) 1 else 2, "fareType" to if (routeId == null) 1 else 2, "routeId" to routeId,
        "reserveDate" to reserveAt?.let(::iso), "companyCodes" to listOf("260001"), "carTypes" to listOf(1), "numberCars" to 1,
        "paymentMethod" to 0, "useDiscount" to 0, "applierName" to "ヤマダ タロウ", "languageCode" to "ja",
        "departure" to gion + ("memo" to "By the north gate"), "destination" to kiyomizu,
        "passenger" to mapOf("passengerName" to "ヤマダ タロウ", "tel1" to "09012345678", "numberPassenger" to 2),
    )).path("orderId").asText()

    /** The ordering screens poll the detail until the order is decided. */
    private fun decide(orderId: String) = repeat(2) { api("GetTaxiOrderHistoryDetail", mapOf("orderId" to orderId, "appCompanyCode" to "000001", "languageCode" to "ja")) }

    /**
     * Built from TaxiApi.now() rather than the device clock: one day after the server's date, at
     * 10:00:00.000. Callers add minutes to keep several reservations distinct.
     */
    private fun tomorrowAtTen() = TaxiApi.now().toLocalDateTime().plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0)

    /** An other-hire order of Kyoto Hire, five days ahead from 10:00 to 13:00. */
    private fun orderHire(): String {
        // Five days after the server's date. The request sends an estimate of 15000 and an empty
        // option list.
        val day = TaxiApi.now().toLocalDate().plusDays(5)
        return api("HireOrderDispatch", mapOf("appCompanyCode" to "000001", "taxiCompanyCode" to "260001", "orderType" to 5,
            "reserveDatetime" to iso(day.atTime(10, 0)), "endDatetime" to iso(day.atTime(13, 0)), "carTypeId" to 21, "numberCars" to 1,
            "departure" to gion, "destination" to kiyomizu, "isSameLocation" to false, "applierName" to "ヤマダ タロウ",
            "passenger" to mapOf("passengerName" to "ヤマダ タロウ", "kanjiName" to "山田 太郎", "tel1" to "09012345678", "tel2" to "09012345678",
                "email" to "taro@example.com", "phoneCountryCode" to "81", "numberPassenger" to 2),
            "paymentMethod" to 0, "estimateFare" to 15000, "hireOptions" to emptyList<Any>(), "languageCode" to "ja")).path("orderId").asText()
    }

    /**
     * Itami is sent as a landmark: isLandmark from place is overridden to true, and a landmarkId
     * is added.
     */
    private val itami = place("Osaka Itami Airport", 34.7855, 135.4382) + ("isLandmark" to true) + ("landmarkId" to 9001)

    /** A Kyoto airport transfer [days] ahead: to Itami before flight NH21 (flightType 1), or back from it after NH36 (2), linked to [outwardId]. */
    private fun orderAirport(flightType: Int, days: Long, outwardId: String? = null): String {
        // flightType 1 leaves Gion at 09:30 for a 13:00 flight. Any other value takes the return
        // branch, leaving Itami at 19:40 after a 19:10 arrival.
        val day = TaxiApi.now().toLocalDate().plusDays(days)
        val toAirport = flightType == 1
        // roundTripTargetOrderId is null for the way there and the outward id for the way back.
        // After ordering, the detail is fetched twice, as decide does for taxis.
        return api("OrderDispatch", mapOf("orderType" to 3, "fareType" to 1, "companyCodes" to listOf("260001"), "carTypes" to listOf(11),
            "numberCars" to 1, "paymentMethod" to 0, "useDiscount" to 0, "applierName" to "ヤマダ タロウ", "languageCode" to "ja",
            "reserveDate" to iso(if (toAirport) day.atTime(9, 30) else day.atTime(19, 40)),
            "departure" to if (toAirport) gion else itami, "destination" to if (toAirport) itami else gion,
            "passenger" to mapOf("passengerName" to "ヤマダ タロウ", "englishName" to "TARO YAMADA", "tel1" to "09012345678", "numberPassenger" to 2, "numberLaggage" to 1),
            "airpotTransferOrders" to mapOf("flightType" to flightType, "flightCode" to if (toAirport) "NH21" else "NH36",
                "flightDatetime" to iso(if (toAirport) day.atTime(13, 0) else day.atTime(19, 10)), "roundTripTargetOrderId" to outwardId,
                "airportTransferOptions" to emptyList<Int>(), "airportTransferAdditionalFees" to emptyList<Int>()),
        )).path("orderId").asText().also { id ->
            repeat(2) { api("GetAirportTransferOrderHistoryDetail", mapOf("orderId" to id, "languageCode" to "ja")) }
        }
    }

    // ---- the screens ----

    private fun openHistory(): HistoryTopActivity {
        driver.startSignedIn()
        driver.click(R.id.top_button_history)
        val history = driver.waitFor(HistoryTopActivity::class.java)
        // The list counts as loaded once no dialog is shown and the adapter is set; the pump's
        // result is not checked here.
        driver.pump(10.0) { driver.dialogText() == null && history.findViewById<RecyclerView>(R.id.historyListView).adapter != null }
        return history
    }

    private fun historyList() = driver.top.findViewById<RecyclerView>(R.id.historyListView)

    private fun openRow(index: Int) {
        // Each row may be opened only while no dialog is showing. The row is then scrolled into
        // view and waited for, because RecyclerView has holders only for rows it has laid out.
        check(driver.pump(10.0) { driver.dialogText() == null }) { "history: ${driver.dialogText()}" }
        val list = historyList()
        list.scrollToPosition(index)
        check(driver.pump(5.0) { list.findViewHolderForAdapterPosition(index) != null }) { "no row $index" }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Gives the click time to start the detail activity before the caller waits for it.
        driver.pump(0.3)
    }

    /** From the top page through the history to the detail of the newest order, once it shows [ready]. */
    private fun openTaxiDetail(ready: () -> Boolean = { true }): TaxiOrderHistoryDetailActivity {
        openHistory()
        openRow(0)
        val detail = driver.waitFor(TaxiOrderHistoryDetailActivity::class.java)
        // The detail counts as ready when it shows Kyoto Taxi, no dialog is up and the caller's
        // extra condition holds, for example the route section being visible.
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" && driver.dialogText() == null && ready() }) { "detail: ${driver.dialogText()}" }
        return detail
    }

    @Test
    fun theHistoryShowsThirtyOrdersAPageNewestFirstAndOpensEachByItsType() {
        // 31 taxi reservations one minute apart from 10:00, plus one hire order, make 32 orders:
        // two more than the first page of 30.
        repeat(31) { orderTaxi(tomorrowAtTen().plusMinutes(it.toLong())) }
        orderHire()
        openHistory()
        val list = historyList()
        assertEquals(30, list.adapter!!.itemCount)
        // Scrolling to the last row asks for the next page.
        list.scrollToPosition(29)
        // The second page brings the other 2 rows, so 30 + 2 = 32.
        check(driver.pump(10.0) { list.adapter!!.itemCount == 32 }) { "second page: ${list.adapter!!.itemCount}, ${driver.dialogText()}" }

        // The hire order was made last, so it is row 0 and opens the hire detail. Row 1 is the
        // taxi made with it = 30, reserved at 10:30.
        openRow(0)
        val hire = driver.waitFor(HireOrderingHistoryDetailActivity::class.java)
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Hire" }) { "hire detail: ${driver.dialogText()}" }
        hire.onBackPressed()
        driver.waitFor(HistoryTopActivity::class.java)
        openRow(1)
        driver.waitFor(TaxiOrderHistoryDetailActivity::class.java)
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" }) { "taxi detail: ${driver.dialogText()}" }
        // The newest taxi order is the last one made: reserved 30 minutes after the first.
        assertTrue(text(R.id.reserveDate).endsWith("10:30"))
    }

    @Test
    fun aTaxiOrdersDetailShowsItsRouteItsCarOnTheMapAndThePickup() {
        // A route using toll roads is priced first. Its routeId makes a prearranged-fare order,
        // and decide fetches the detail before the car is read from the server's state.
        val route = api("GetRouteStatus", mapOf("appCompanyCode" to "000001", "companyCode" to "260001", "useTollRoad" to true,
            "departure" to gion["locationPoint"], "destination" to kiyomizu["locationPoint"]))
        val orderId = orderTaxi(routeId = route.path("routeId").asText())
        decide(orderId)
        // single() requires exactly one car on the decided order.
        val car = server.withState { server.taxi.orders.getValue(orderId).cars.single() }
        val detail = openTaxiDetail { driver.top.findViewById<View>(R.id.routeSection).visibility == View.VISIBLE }
        // The fare is shown with digit grouping and 円, so 1500 would read 1,500円.
        assertEquals("%,d円".format(route.path("prearrangedFare").asInt()), text(R.id.prearrangedFare))
        assertTrue(map(detail).polylines.isNotEmpty())
        assertEquals("Gion, Higashiyama Ward, Kyoto", text(R.id.pickupPoint))

        // The car's location: it drives from where it took the order towards the pickup.
        val carList = detail.findViewById<RecyclerView>(R.id.carInfoListView)
        check(driver.pump(5.0) { carList.findViewHolderForAdapterPosition(0) != null }) { "no car row" }
        assertEquals(car.displayRadioNo, text(R.id.radioNo, carList))
        // The location button sits inside the first car row, so the click is looked up under that
        // row's itemView.
        driver.click(R.id.currentTaxiLocationButton, carList.findViewHolderForAdapterPosition(0)!!.itemView)
        val location = driver.waitFor(CarLocationActivity::class.java)
        val locationMap = map(location)
        // Car markers are tagged with the car's radioNo, which is how this check and the later
        // ones find the car among the other markers.
        check(driver.pump(20.0) { locationMap.markers.any { it.tag == car.radioNo } }) { "no car on the map: ${driver.dialogText()}" }
        assertEquals(car.displayRadioNo, text(R.id.radioNoText))
        assertEquals(car.carTel, text(R.id.phoneNumberText))
        val pickup = com.google.android.gms.maps.model.LatLng(35.0037, 135.7788)
        // The car's starting point is computed with car.around from the pickup. Within 10 seconds,
        // the marker must come more than 10 metres nearer to the pickup than that start.
        val start = car.around(stubserver.LatLng(35.0037, 135.7788))
        val startMetres = Utils.getDistance(pickup, com.google.android.gms.maps.model.LatLng(start.lat, start.lng))
        check(driver.pump(10.0) { Utils.getDistance(pickup, locationMap.markers.first { it.tag == car.radioNo }.position) < startMetres - 10 }) { "the car does not come nearer" }
        location.onBackPressed()
        driver.waitFor(TaxiOrderHistoryDetailActivity::class.java)
        // Left, the screen stops looking the car up (and takes it off its map).
        check(driver.pump(10.0) { locationMap.markers.none { it.tag == car.radioNo } && driver.dialogText() == null }) { "still looking up the car" }

        // The pickup confirmed on the map.
        driver.click(R.id.pickupPointRow)
        val confirm = driver.waitFor(ConfirmLocationActivity::class.java)
        assertEquals(str(R.string.ride_location), text(R.id.locationTitle))
        // The camera target must equal the pickup's latitude exactly.
        check(driver.pump(5.0) { map(confirm).cameraPosition.target.latitude == 35.0037 }) { "map at ${map(confirm).cameraPosition.target}" }
        confirm.onBackPressed()
        driver.waitFor(TaxiOrderHistoryDetailActivity::class.java)
        // Coming back, the detail reloads; nowProcessingGetDetail turning false marks the reload
        // as finished.
        check(driver.pump(10.0) { driver.dialogText() == null && !detail.nowProcessingGetDetail }) { "detail: ${driver.dialogText()}" }
    }

    @Test
    fun aReservationIsCancelledFromItsDetail() {
        // Reserved for tomorrow at 10:00. Here the cancel succeeds, unlike the ten-minute
        // reservation in the refusal test.
        val orderId = orderTaxi(tomorrowAtTen())
        decide(orderId)
        openTaxiDetail()
        cancelOnDetail(R.string.dialog_message_cancel_success)
        check(driver.pump(10.0) { driver.top.findViewById<View>(R.id.orderCancelButton).visibility == View.GONE }) { "still cancellable" }
        // The server records the accepted cancel as TaxiApi.CANCEL_DONE.
        assertEquals(TaxiApi.CANCEL_DONE, server.withState { server.taxi.orders.getValue(orderId).cancelResult })
    }

    @Test
    fun anOrderIsOrderedAgainFromItsDetail() {
        // An order for now, not decided first. The detail only needs to show the company before
        // the reorder button is pressed.
        orderTaxi()
        openTaxiDetail()
        driver.click(R.id.reorderButton)
        val pickup = driver.waitFor(SelectPickupLocationActivity::class.java)
        val map = map(pickup)
        // The new order starts at the old pickup, with the empty cars around it.
        check(driver.pump(20.0) { map.cameraPosition.target.latitude == 35.0037 && map.markers.any { it.tag == "1201" } }) { "pickup map at ${map.cameraPosition.target}" }
    }

    @Test
    fun aHireOrdersDetailFromTheHistoryIsCancelled() {
        // The hire order is the only order, so it is row 0.
        val orderId = orderHire()
        openHistory()
        openRow(0)
        driver.waitFor(HireOrderingHistoryDetailActivity::class.java)
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Hire" && driver.dialogText() == null }) { "hire detail: ${driver.dialogText()}" }
        assertEquals("Gion, Higashiyama Ward, Kyoto", text(R.id.pickupPoint))
        cancelOnDetail(R.string.dialog_message_cancel_success)
        check(driver.pump(10.0) { driver.top.findViewById<View>(R.id.orderCancelButton).visibility == View.GONE }) { "still cancellable" }
        // The hire side records the cancel result as the number 1, not through the TaxiApi
        // constants.
        assertEquals(1, server.withState { server.hire.orders.getValue(orderId).cancelResult })
    }

    @Test
    fun anAirportOrdersDetailsOneWayAndRoundTripAreEachCancelled() {
        // The way back, 5 days ahead, is ordered after the way there, 3 days ahead, and is linked
        // to it.
        val outward = orderAirport(flightType = 1, days = 3)
        val back = orderAirport(flightType = 2, days = 5, outwardId = outward)
        openHistory()
        // Newest first: the way back, then the way there.
        for ((row, orderId) in listOf(0 to back, 1 to outward)) {
            openRow(row)
            driver.waitFor(AirportTransferOrderHistoryDetailActivity::class.java)
            check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" && driver.dialogText() == null }) { "airport detail: ${driver.dialogText()}" }
            // The way back is picked up at Itami, the way there at Gion.
            assertEquals(if (orderId == back) "Osaka Itami Airport" else "Gion, Higashiyama Ward, Kyoto", text(R.id.pickupPoint))
            cancelOnDetail(R.string.dialog_message_cancel_success)
            check(driver.pump(10.0) { driver.top.findViewById<View>(R.id.orderCancelButton).visibility == View.GONE }) { "still cancellable" }
            assertEquals(TaxiApi.CANCEL_DONE, server.withState { server.airport.orders.getValue(orderId).cancelResult })
            // Returns to the list and waits for dialogs to clear, so that the next openRow check
            // can pass.
            driver.top.onBackPressed()
            driver.waitFor(HistoryTopActivity::class.java)
            driver.pump(5.0) { driver.dialogText() == null }
        }
    }

    // ---- error paths ----

    @Test
    fun anEmptyHistoryShowsNoRowsAndNoError() {
        driver.startSignedIn()
        driver.click(R.id.top_button_history)
        val history = driver.waitFor(HistoryTopActivity::class.java)
        // The progress goes once the answer (G00010) is in; an error dialog would follow it at once.
        check(driver.pump(10.0) { driver.dialogText() == null }) { "history: ${driver.dialogText()}" }
        // One more second with no dialog confirms that no error followed the answer.
        driver.pump(1.0)
        assertNull(driver.dialogText())
        assertTrue(driver.top === history)
        // No adapter is set when the history has no orders.
        assertNull(historyList().adapter)
        // An order made while the screen is left (for another app, say) is listed when it comes back.
        orderTaxi(tomorrowAtTen())
        // Another activity covers the history; finishing it returns to the same instance, which
        // lists the order made in the meantime.
        history.startActivity(Intent(history, AboutCompanyActivity::class.java))
        driver.waitFor(AboutCompanyActivity::class.java).finish()
        driver.waitFor(HistoryTopActivity::class.java)
        // The safe call is needed because the adapter stays null until rows arrive.
        check(driver.pump(10.0) { historyList().adapter?.itemCount == 1 }) { "rows: ${historyList().adapter?.itemCount}, ${driver.dialogText()}" }
    }

    @Test
    fun aCancelTheCompanyRefusesOnceTheCarIsOnItsWayShowsTheFailure() {
        // Reserved ten minutes ahead: the car has set off.
        val orderId = orderTaxi(TaxiApi.now().toLocalDateTime().plusMinutes(10))
        decide(orderId)
        openTaxiDetail()
        // The company refuses, so the failure message is the one that is closed.
        cancelOnDetail(R.string.dialog_message_cancel_failure)
        val order = server.withState { server.taxi.orders.getValue(orderId) }
        assertEquals(TaxiApi.CANCEL_REFUSED, order.cancelResult)
        // The refusal leaves the order as a reservation, and the app stays on its detail.
        assertEquals(TaxiApi.STATUS_RESERVE, order.displayOrderStatus)
        assertTrue(driver.top is TaxiOrderHistoryDetailActivity)
    }
}
