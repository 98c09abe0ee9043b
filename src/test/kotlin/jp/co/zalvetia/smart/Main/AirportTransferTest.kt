/*
 * Robolectric tests book airport transfers through the app against the driver's server. Each
 * booking goes from the top page to an airport, a direction and a landmark, then through the
 * reservation screen's date, flight, passengers, options and cars, and on to the accepted dialog
 * and the order's history detail. Helpers chain the screens in the order the app needs them and
 * wait for each next activity before acting on it. Assertions check the fares and times on screen
 * and also the orders the server stored, read under server.withState. Dates are taken in
 * Asia/Tokyo time.
 */
package jp.co.zalvetia.smart.Main

import android.view.View
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.node.ObjectNode
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.AirportTransferWebViewActivity
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.InputFlightInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.InputReservationInfoATActivity
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportActivity
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportTransferLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfLuggageActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
import jp.co.zalvetia.smart.Main.view.activity.history.AirportTransferOrderHistoryDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** Airport transfers, one way and round trip, from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AirportTransferTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own driver and server.
     */
    private val driver = AppDriver()
    /**
     * A getter, so driver.server is read at each use.
     */
    private val server get() = driver.server
    /**
     * Reads from whichever activity is on top at call time, so one id can be read on different
     * screens.
     */
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    /**
     * Formats a resource with arguments, for example str(R.string.format_yen, 13500).
     */
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    /**
     * Today in Asia/Tokyo whatever the host's time zone; the tests reserve 2 and 4 days after it.
     */
    private fun japanToday(): LocalDate = LocalDate.now(ZoneId.of("Asia/Tokyo"))

    /** On the date and time screen: [day] at [hour]:[minutes] (a multiple of 5), accepted. */
    private fun pickDatetime(day: LocalDate, hour: Int? = null, minutes: Int = 0) {
        driver.waitFor(SelectDateTimeActivity::class.java)
        // DatePicker months are 0-based, so monthValue−1 is passed: March (3) becomes 2.
        driver.top.findViewById<DatePicker>(R.id.pickerDate).updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        // With no hour only the date is set, as the flight date needs.
        if (hour != null) {
            driver.turn(driver.top.findViewById(R.id.hourPicker), hour)
            // The minute picker steps by 5, so its index is minutes/5: 30 gives 6 and 45 gives 9.
            driver.turn(driver.top.findViewById(R.id.minutePicker), minutes / 5)
        }
        driver.click(R.id.acceptButton)
    }

    /** From the top page: the airport of row [airportRow], a ride to it (0) or from it (1), the landmark [landmark] of the first tab. */
    private fun openReservation(airportRow: Int, direction: Int, landmark: Int): InputReservationInfoATActivity {
        driver.startSignedIn()
        driver.click(R.id.top_button_airport_transfer)
        // The airport list has its adapter before a row is picked.
        driver.waitReady(SelectAirportActivity::class.java) { driver.top.findViewById<RecyclerView>(R.id.listView_airport).adapter != null }
        driver.pickRow(R.id.listView_airport, airportRow)
        driver.waitDialog(str(R.string.title_show_to_select_dialog_airport))
        val items = listOf(R.string.dialog_item_airport_transfer_pickup_pattern_to_airport, R.string.dialog_item_airport_transfer_pickup_pattern_from_airport)
        // Airport ids on the server start at 9001, so row n is airport 9001+n. Its displayName is
        // formatted into the dialog item that is pressed.
        val airport = server.withState { server.airport.airport(9001 + airportRow)!!.path("displayName").asText() }
        // direction 0 picks the to-airport item and 1 the from-airport one; each is formatted with
        // the airport's name.
        driver.pressDialogItem(str(items[direction], airport))
        val landmarks = driver.waitReady(SelectAirportTransferLocationActivity::class.java) {
            driver.top.findViewById<ExpandableListView>(R.id.airportTabList).expandableListAdapter != null
        }.findViewById<ExpandableListView>(R.id.airportTabList)
        // Converts child [landmark] of group 0 (the first tab) into the flat position that
        // performItemClick and the adapter expect.
        val flat = landmarks.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, landmark))
        // Builds that row's view from the adapter and clicks it as a tap would, which triggers the
        // list's child click.
        landmarks.performItemClick(landmarks.adapter.getView(flat, null, landmarks), flat, landmarks.adapter.getItemId(flat))
        // The reservation screen counts as ready once paymentMethod has text.
        return driver.waitReady(InputReservationInfoATActivity::class.java) { text(R.id.paymentMethod).isNotEmpty() }
    }

    /** The flight screen from row [rowId]: [day] and [code], confirmed. */
    private fun enterFlight(rowId: Int, day: LocalDate, code: String) {
        // Both flight rows open InputFlightInfoActivity; the refused-flight test uses each of
        // them.
        driver.click(rowId)
        driver.waitFor(InputFlightInfoActivity::class.java)
        driver.click(R.id.flight_date_liner_layout)
        // Only the flight date is set, with no time.
        pickDatetime(day)
        driver.waitFor(InputFlightInfoActivity::class.java)
        driver.click(R.id.flight_number_liner_layout)
        driver.waitFor(InputTextActivity::class.java)
        // Types the code straight into the text box, with no key events.
        driver.top.findViewById<EditText>(R.id.textBox).setText(code)
        driver.click(R.id.acceptButton)
        driver.waitFor(InputFlightInfoActivity::class.java)
        // Confirming returns to the reservation screen; callers then wait for the flight time to
        // show.
        driver.click(R.id.confirm_button)
        driver.waitFor(InputReservationInfoATActivity::class.java)
    }

    private fun choosePassengers(people: Int, luggage: Int) {
        driver.click(R.id.peopleRow)
        driver.waitFor(SelectNoOfPeopleActivity::class.java)
        // The people list starts at one person, so index people−1 is picked; the luggage list
        // starts at zero, so luggage is used as it is.
        driver.pickList(people - 1)
        driver.waitFor(InputReservationInfoATActivity::class.java)
        driver.click(R.id.LuggageRow)
        driver.waitFor(SelectNoOfLuggageActivity::class.java)
        driver.pickList(luggage)
        driver.waitFor(InputReservationInfoATActivity::class.java)
    }

    /** The reservation date and time of the outward leg: [day] at [hour]:[minutes]; the fares show once the options and spot are in. */
    private fun reserveAt(day: LocalDate, hour: Int, minutes: Int = 0) {
        driver.click(R.id.reservationDateTimeOuroRow)
        pickDatetime(day, hour, minutes)
        // The leg's total showing is taken as the sign that its fare has arrived.
        driver.waitReady(InputReservationInfoATActivity::class.java) { text(R.id.totalPriceOuro).isNotEmpty() }
        // The shown date is yyyy/MM/dd HH:mm; for example, hour 19 with minutes 30 ends in
        // "19:30".
        assertEquals("%04d/%02d/%02d %02d:%02d".format(day.year, day.monthValue, day.dayOfMonth, hour, minutes), text(R.id.reservationDateTimeOuro))
    }

    /** Sends the order, closes the server's accepted dialog (its message holds [message]) and waits for the order's detail. */
    private fun acceptAndOpenDetail(message: String): AirportTransferOrderHistoryDetailActivity {
        // acceptButton sends the order, and the test waits up to 40 s for a dialog holding
        // [message].
        driver.click(R.id.acceptButton)
        driver.waitDialog(message, 40.0)
        assertTrue(driver.dialogText()!!.startsWith("Airport transfer reserved"))
        driver.pressDialogButton(str(R.string.btn_close))
        // The detail counts as ready once orderCompany has text.
        return driver.waitReady(AirportTransferOrderHistoryDetailActivity::class.java) { text(R.id.orderCompany).isNotEmpty() }
    }

    /**
     * Amount grouped by the default locale plus the yen text: 13500 gives "13,500" under comma
     * grouping.
     */
    private fun yen(amount: Int) = "%,d".format(amount) + str(R.string.text_yen)

    /**
     * One way to Itami from Kyoto Station: the guide link, fares for one and two cars, the
     * looked-up flight time, and then the stored order.
     */
    @Test
    fun reserveATransferToTheAirport() {
        openReservation(airportRow = 0, direction = 0, landmark = 0)
        assertEquals("Kyoto Station", text(R.id.departurePoint))
        assertEquals("Osaka Itami Airport", text(R.id.destinationPoint))
        assertEquals("Kyoto Taxi", text(R.id.orderCompany))
        // The airport's guide opens in the transfer's web view.
        val guide = AppDriver.find(driver.top.findViewById(R.id.URLButtonLayout)) { it is TextView && it.text == "Where to meet your driver" }!!
        guide.performClick()
        val web = driver.waitFor(AirportTransferWebViewActivity::class.java)
        assertEquals(server.baseUrl + "Pages/Guide/airport.html", shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        driver.click(R.id.modal_close_button)

        driver.waitFor(InputReservationInfoATActivity::class.java)
        val day = japanToday().plusDays(2)
        reserveAt(day, 10)
        // Kyoto Station to Itami, 37 km begun: 4,000 yen and 250 yen a km, rounded up to 500 yen; a sedan costs nothing more.
        assertEquals(yen(13500), text(R.id.transportationFareOuro))
        assertEquals(yen(13500), text(R.id.totalPriceOuro))
        // The fare is asked for again with the number of cars: two cars, then back to one.
        for ((index, fare) in listOf(1 to 27000, 0 to 13500)) {
            driver.click(R.id.unitRow)
            driver.waitFor(SelectNoOfUnitActivity::class.java)
            driver.pickList(index)
            driver.waitFor(InputReservationInfoATActivity::class.java)
            // check rather than assertEquals, so a failure shows the fare on screen and any open
            // dialog.
            check(driver.pump(15.0) { text(R.id.transportationFareOuro) == yen(fare) }) { "fare: ${text(R.id.transportationFareOuro)}, ${driver.dialogText()}" }
        }
        enterFlight(R.id.flightDateOuroRow, day, "NH21")
        // The flight time shows only after the lookup; NH21 is expected at 13:00 on the reserved
        // day.
        check(driver.pump(15.0) { text(R.id.flightTimeOuro).isNotEmpty() }) { "flight: ${driver.dialogText()}" }
        assertEquals("%04d/%02d/%02d 13:00".format(day.year, day.monthValue, day.dayOfMonth), text(R.id.flightTimeOuro))
        choosePassengers(2, 1)

        // The message holds the day in ISO form (LocalDate's toString) and the pickup time 10:00.
        acceptAndOpenDetail("A car will pick you up at Kyoto Station on $day 10:00.")
        assertEquals("Sedan", text(R.id.carTypeText))
        assertEquals("NH21", text(R.id.flightNumber))
        assertEquals("Osaka Itami Airport", text(R.id.destinationPoint))
        assertEquals(str(R.string.format_yen, 13500), text(R.id.totalFare))
        // single() also fails unless exactly one order was stored.
        val order = server.withState { server.airport.orders.values.single() }
        assertEquals(3, order.orderType)
        assertEquals(1, order.flightType)
        // The flight time sent is the looked-up 13:00, with seconds and milliseconds.
        assertEquals("${day}T13:00:00.000", order.request.path("airpotTransferOrders").path("flightDatetime").asText())
        // The estimate sent matches the fare shown, 13,500.
        assertEquals(13500, order.request.path("estimateFare").asInt())
    }

    /**
     * From Itami after the arrival of NH36, with the name-board option switched on.
     */
    @Test
    fun reserveATransferFromTheAirportAfterTheFlightArrives() {
        openReservation(airportRow = 0, direction = 1, landmark = 0)
        assertEquals("Osaka Itami Airport", text(R.id.departurePoint))
        assertEquals("Kyoto Station", text(R.id.destinationPoint))
        val day = japanToday().plusDays(2)
        reserveAt(day, 19, 30)
        enterFlight(R.id.flightDateOuroRow, day, "NH36")
        // The arrival of the flight from Haneda is the flight time of a ride from the airport.
        check(driver.pump(15.0) { text(R.id.flightTimeOuro).isNotEmpty() }) { "flight: ${driver.dialogText()}" }
        // For a ride from the airport, the arrival (19:10) is shown as the flight time, under the
        // landing caption.
        assertEquals("%04d/%02d/%02d 19:10".format(day.year, day.monthValue, day.dayOfMonth), text(R.id.flightTimeOuro))
        assertEquals(str(R.string.airporttransfer_flighttime_caption_landing), text(R.id.flight_time_caption_ouro_textview))
        // Options for rides from the airport only; the name board adds its fee to the fare and the airport's parking fee.
        val options = driver.top.findViewById<RecyclerView>(R.id.listViewOption)
        // Waits for up to 5 s until the second option row is bound.
        driver.pump(5.0) { options.findViewHolderForAdapterPosition(1) != null }
        assertEquals(2, options.adapter!!.itemCount)
        assertEquals("Name board at arrivals", options.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.optionText).text.toString())
        options.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.optionSwitch).performClick()
        // Switching on the first option must bring the total to 15,000.
        check(driver.pump(5.0) { text(R.id.totalPriceOuro) == yen(15000) }) { "total: ${text(R.id.totalPriceOuro)}" }
        choosePassengers(1, 2)

        acceptAndOpenDetail("A car will pick you up at Osaka Itami Airport on $day 19:30 after flight NH36.")
        assertEquals("Osaka Itami Airport", text(R.id.pickupPoint))
        assertEquals(str(R.string.format_yen, 15000), text(R.id.totalFare))
        // The detail lists both the option and the parking fee by name.
        assertTrue(AppDriver.texts(driver.top.window.decorView).containsAll(listOf("Name board at arrivals", "Airport parking")))
        val order = server.withState { server.airport.orders.values.single() }
        assertEquals(2, order.flightType)
        // The request carries exactly one option id and one additional-fee id, each as a list.
        assertEquals(listOf(11), order.request.path("airpotTransferOrders").path("airportTransferOptions").map { it.asInt() })
        assertEquals(listOf(2), order.request.path("airpotTransferOrders").path("airportTransferAdditionalFees").map { it.asInt() })
    }

    /**
     * The outward leg by van, then the return leg switched on and filled in; the server must store
     * the return order pointing at the outward one.
     */
    @Test
    fun reserveARoundTripWhoseReturnIsLinkedToTheOutwardOrder() {
        openReservation(airportRow = 0, direction = 0, landmark = 0)
        val day = japanToday().plusDays(2)
        val back = japanToday().plusDays(4)
        reserveAt(day, 10)
        enterFlight(R.id.flightDateOuroRow, day, "NH21")
        check(driver.pump(15.0) { text(R.id.flightTimeOuro).isNotEmpty() }) { "flight: ${driver.dialogText()}" }
        driver.click(R.id.carSelect)
        driver.waitFor(SelectCarTypeActivity::class.java)
        // Car row 1 is the van; the screen is ready once infoText shows "Van".
        driver.pickRow(R.id.carListView, 1)
        driver.waitReady(InputReservationInfoATActivity::class.java) { text(R.id.infoText) == "Van" }
        choosePassengers(4, 2)

        driver.click(R.id.oufukuSwitch)
        // oufukuSwitch makes the return leg's rows in fukuroLayout visible.
        assertEquals(View.VISIBLE, driver.top.findViewById<View>(R.id.fukuroLayout).visibility)
        driver.click(R.id.reservationDateTimeFukuroRow)
        pickDatetime(back, 19, 30)
        // The return leg's total showing is taken as the sign that its fare has arrived.
        driver.waitReady(InputReservationInfoATActivity::class.java) { text(R.id.totalPriceFukuro).isNotEmpty() }
        enterFlight(R.id.flightDateFukuroRow, back, "NH36")
        check(driver.pump(15.0) { text(R.id.flightTimeFukuro).isNotEmpty() }) { "return flight: ${driver.dialogText()}" }
        assertEquals("%04d/%02d/%02d 19:10".format(back.year, back.monthValue, back.dayOfMonth), text(R.id.flightTimeFukuro))
        // Each leg: the fare and the van's 2,000 yen; the way back also the airport's parking.
        assertEquals(yen(15500), text(R.id.totalPriceOuro))
        assertEquals(yen(16000), text(R.id.totalPriceFukuro))

        // The accepted dialog carries the return leg's message.
        acceptAndOpenDetail("A car will pick you up at Osaka Itami Airport on $back 19:30 after flight NH36.")
        // The detail is the outward order's.
        assertEquals("Kyoto Station", text(R.id.pickupPoint))
        assertEquals("Van", text(R.id.carTypeText))
        // Destructures the first two stored orders in map order: outward, then return.
        val (outward, ret) = server.withState { server.airport.orders.values.toList() }
        // The return order names the outward order's id in roundTripTargetOrderId, and the outward
        // order has none.
        assertEquals(outward.orderId, ret.roundTripTargetOrderId)
        assertNull(outward.roundTripTargetOrderId)
        assertEquals(2, ret.flightType)
        // The return pickup is sent in the same form as the flight time, for example with
        // T19:30:00.000.
        assertEquals("${back}T19:30:00.000", ret.request.path("reserveDate").asText())
        assertEquals("Osaka Itami Airport", ret.request.path("departure").path("displayAddress").asText())
        assertEquals("Kyoto Station", ret.request.path("destination").path("displayAddress").asText())
        // Car types of both legs, merged and deduplicated, must be the single van id, so both legs
        // carry it.
        assertEquals(listOf(12), (outward.request.path("carTypes").map { it.asInt() } + ret.request.path("carTypes").map { it.asInt() }).distinct())
    }

    /**
     * A flight from another airport, and then an unknown code, each close with a dialog, leaving
     * the flight time for the user to enter.
     */
    @Test
    fun aFlightOfAnotherAirportIsRefusedAndItsTimeLeftToTheUser() {
        openReservation(airportRow = 0, direction = 0, landmark = 0)
        val day = japanToday().plusDays(2)
        reserveAt(day, 10)
        // NH36 leaves from Haneda, not from Itami.
        enterFlight(R.id.flightDateOuroRow, day, "NH36")
        driver.waitDialog(str(R.string.common_dialog_message_flight_iata_not_match))
        driver.pressDialogButton(str(R.string.btn_close))
        // The time stays empty and its arrow stays visible, so the row can still be filled in by
        // hand.
        assertEquals("", text(R.id.flightTimeOuro))
        assertEquals(View.VISIBLE, driver.top.findViewById<View>(R.id.flightTimeOuroArrowImageView).visibility)
        // No flight of that code at all (the number row opens the same screen).
        enterFlight(R.id.flightNumberOuroRow, day, "XX999")
        driver.waitDialog(str(R.string.common_dialog_message_get_flight_not_exists))
        driver.pressDialogButton(str(R.string.btn_close))
        // The user enters the departure time instead; the order then goes through with it.
        driver.click(R.id.flightTimeOuroRow)
        // 12:45 gives minute index 9.
        pickDatetime(day, 12, 45)
        driver.waitFor(InputReservationInfoATActivity::class.java)
        assertEquals("%04d/%02d/%02d 12:45".format(day.year, day.monthValue, day.dayOfMonth), text(R.id.flightTimeOuro))
    }

    /**
     * Picks midnight on the date screen and expects the margin error dialog, after which the date
     * screen stays open.
     */
    @Test
    fun aPickupTimeInsideTheAirportsMarginIsRefused() {
        // Itami takes rides to it from three hours on. The test picks midnight of the earliest day: when that day would
        // begin within minutes of the earliest time, the airport's margin is made an hour longer.
        val earliest = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).plusMinutes(180).toLocalTime()
        // Worked cases: now 21:00 gives an earliest time of 00:00 and now 21:05 gives 00:05, both
        // longer; now 15:00 gives 18:00, which is not.
        val longer = earliest >= LocalTime.of(23, 55) || earliest < LocalTime.of(0, 10)
        // Changes airport 9001 before the reservation screen is opened.
        if (longer) server.withState { (server.airport.airport(9001) as ObjectNode).put("toAirportMarginTime", 240) }
        openReservation(airportRow = 0, direction = 0, landmark = 0)
        driver.click(R.id.reservationDateTimeOuroRow)
        driver.waitFor(SelectDateTimeActivity::class.java)
        // The explanation states the margin in hours: "3" normally and "4" with 240 minutes.
        assertEquals(str(R.string.airporttransfer_reservationdatetime_ouro_label_explain, if (longer) "4" else "3"), text(R.id.explanation))
        // Hour and minute are both set to 0, and the date is left as the picker shows it.
        driver.turn(driver.top.findViewById(R.id.hourPicker), 0)
        driver.turn(driver.top.findViewById(R.id.minutePicker), 0)
        driver.click(R.id.acceptButton)
        driver.waitDialog(str(R.string.dlg_titleInputErr))
        // "Please choose a time after <the earliest pickup, yyyy/MM/dd HH:mm>."
        val (before, after) = str(R.string.common_dialog_message_datetime_error_message_less_than_min, "\u0000").split("\u0000")
        // Any date-time in yyyy/MM/dd HH:mm form is accepted between those parts, since the
        // earliest time depends on the clock.
        assertTrue(driver.dialogText()!!, Regex(Regex.escape(before) + "\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}" + Regex.escape(after)).containsMatchIn(driver.dialogText()!!))
        driver.pressDialogButton(str(R.string.btn_close))
        // Closing the dialog leaves the date screen on top.
        assertTrue(driver.top is SelectDateTimeActivity)
    }

    /**
     * Sending with no date is refused naming the date field, and the flight screen refuses a
     * flight with no number; no order reaches the server.
     */
    @Test
    fun requiredFieldsLeftEmptyStopTheOrder() {
        openReservation(airportRow = 0, direction = 0, landmark = 0)
        driver.click(R.id.acceptButton)
        // The field named in the message is hope_date_time.
        driver.waitDialog(str(R.string.common_dialog_message_input_required, str(R.string.hope_date_time)))
        assertTrue(driver.dialogText()!!.startsWith(str(R.string.common_dialog_title_inpute_required, str(R.string.hope_date_time))))
        driver.pressDialogButton(str(R.string.btn_close))
        // The flight screen does not take a flight without its number.
        driver.click(R.id.flightNumberOuroRow)
        driver.waitFor(InputFlightInfoActivity::class.java)
        driver.click(R.id.confirm_button)
        driver.waitDialog(str(R.string.valid_message_flight_number_required))
        driver.pressDialogButton(str(R.string.btn_close))
        // The flight screen stays open after its dialog closes.
        assertTrue(driver.top is InputFlightInfoActivity)
        // Neither refusal stored an order on the server.
        assertTrue(server.withState { server.airport.orders.isEmpty() })
    }
}
