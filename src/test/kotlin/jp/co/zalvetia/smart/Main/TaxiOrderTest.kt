/*
 * Walks a signed-in user through ordering a taxi now and reserving one, then checks the orders the
 * server recorded. The helpers build on each other: openPickup signs in and opens the pickup map
 * until car 1201's marker appears, and setPickupHere presses the call button twice.
 * openOrderWithoutDestination chains both and picks the first destination choice to reach the
 * order screen. Every screen change is awaited with waitFor and every asynchronous result with
 * pump plus a condition. Each check puts the current dialog text into its failure message, so a
 * stalled flow shows why it stalled.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.history.TaxiOrderHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.InputOrderInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectDestinationLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.ShowRouteInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** Ordering a taxi now and reserving one, from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaxiOrderTest {
    private val driver = AppDriver()
    /**
     * This is a getter, so every use reads the server the driver holds at that moment.
     */
    private val server get() = driver.server
    /**
     * Reads a view on whichever activity is on top at call time, so it must follow the waitFor for
     * the intended screen.
     */
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    /** The map of [activity]'s map fragment (the stand-in keeps its markers and camera). */
    private fun map(activity: Activity): GoogleMap {
        // getMapAsync hands the map over in a callback, so the looper is pumped for up to 5 s
        // until the callback has run. If it never runs, the map!! below throws.
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    /** From the top page to the pickup screen, with the device position's area known (the empty cars show). */
    private fun openPickup(): SelectPickupLocationActivity {
        driver.startSignedIn()
        driver.click(R.id.top_button_taxi)
        val pickup = driver.waitFor(SelectPickupLocationActivity::class.java)
        val map = map(pickup)
        // Car 1201's marker shows that the area around the device position has loaded. If it is
        // missing after 20 s, check throws IllegalStateException carrying the dialog text.
        check(driver.pump(20.0) { map.markers.any { it.tag == "1201" } }) { "no empty cars; dialog: ${driver.dialogText()}" }
        return pickup
    }

    /** Sets the map centre as the pickup point (the first press zooms in), up to the "how to choose the destination" list. */
    private fun setPickupHere() {
        // A single press would only zoom in and leave no pickup set, so the second press is
        // needed.
        driver.click(R.id.callButton)
        driver.click(R.id.callButton)
    }

    /** The pickup at the device position, the destination left to the driver: straight to the order screen. */
    private fun openOrderWithoutDestination(): InputOrderInfoActivity {
        openPickup()
        setPickupHere()
        driver.waitDialog(str(R.string.title_show_to_select_dialog))
        // Item 0 of R.array.dialog_item leaves the destination to the driver and opens the order
        // screen directly. Item 1, used in orderATaxiNow, opens the destination search instead.
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[0])
        val order = driver.waitFor(InputOrderInfoActivity::class.java)
        // The company name is filled in after the screen opens, so the screen counts as ready only
        // once it reads "Kyoto Taxi" and no dialog is open.
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" && driver.dialogText() == null }) { "order screen not ready: ${driver.dialogText()}" }
        return order
    }

    @Test
    fun orderATaxiNow() {
        val pickup = openPickup()
        // Empty cars within 500 m of the device position show on the map; the one further away does not.
        val cars = map(pickup).markers.mapNotNull { it.tag as? String }
        assertTrue(cars.containsAll(listOf("1201", "1202", "1203")) && "1204" !in cars)

        setPickupHere()
        driver.waitDialog(str(R.string.title_show_to_select_dialog))
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[1])
        driver.waitFor(SelectDestinationLocationActivity::class.java)
        driver.top.findViewById<EditText>(R.id.searchBox).setText("Higashiyama")
        driver.click(R.id.searchButton)
        driver.waitFor(SelectSearchResultLocationActivity::class.java)
        // Taking row 0 of the search results returns to the destination map, centred on that
        // result.
        driver.pickRow(R.id.locationListView, 0)
        val destination = driver.waitFor(SelectDestinationLocationActivity::class.java)
        assertEquals(34.9949, map(destination).cameraPosition.target.latitude, 0.0001)
        driver.click(R.id.callButton)
        driver.click(R.id.callButton)

        val route = driver.waitFor(ShowRouteInfoActivity::class.java, 20.0)
        // Three fragments, one per route option. The first is destructured below as the meter fare
        // and the third as the route without toll roads.
        check(driver.pump(15.0) { route.supportFragmentManager.fragments.size == 3 }) { "routes: ${driver.dialogText()}" }
        assertTrue(text(R.id.pickupPoint).startsWith("Gion"))
        assertEquals("Kiyomizu-dera, Higashiyama Ward, Kyoto", text(R.id.destinationPoint))
        // About 2.4 km: 500 yen for the first 1.2 km, then 100 yen per 260 m begun; without toll roads 15 % longer.
        val (meter, _, noTollRoad) = route.supportFragmentManager.fragments.map { it.requireView() }
        // Worked example: about 2.4 km leaves about 1.2 km after the first 1.2 km. 1200 / 260 ≈
        // 4.6, so 5 units are begun, and 500 + 5 × 100 = 1,000 yen.
        assertEquals("1,000円", meter.findViewById<TextView>(R.id.normalPriceData).text.toString())
        assertEquals("1,200円", meter.findViewById<TextView>(R.id.specialPriceData).text.toString())
        assertEquals("1,200円", noTollRoad.findViewById<TextView>(R.id.normalPriceData).text.toString())
        // Each fragment has its own orderButton, so the meter fragment's view is passed as the
        // root to search in.
        driver.click(R.id.orderButton, meter)

        driver.waitFor(InputOrderInfoActivity::class.java)
        check(driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" && driver.dialogText() == null }) { "order screen: ${driver.dialogText()}" }
        driver.click(R.id.carSelect)
        driver.waitFor(SelectCarTypeActivity::class.java)
        // Row 1 of the car list is the large car. Choosing it raises a notice that must be closed
        // before the order screen shows the new car type.
        driver.pickRow(R.id.carListView, 1)
        driver.waitDialog("Large cars may take longer")
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(InputOrderInfoActivity::class.java)
        check(driver.pump(10.0) { text(R.id.infoText) == "Large (up to 9)" }) { "car type: ${driver.dialogText()}" }
        driver.click(R.id.unitRow)
        driver.waitFor(SelectNoOfUnitActivity::class.java)
        // Index 1 of the unit list gives 2 cars, as the next check confirms.
        driver.pickList(1)
        driver.waitFor(InputOrderInfoActivity::class.java)
        check(driver.pump(10.0) { text(R.id.carCount).startsWith("2") }) { "cars: ${driver.dialogText()}" }
        driver.click(R.id.peopleRow)
        driver.waitFor(SelectNoOfPeopleActivity::class.java)
        // Index 1 of the people list is confirmed as 3 passengers by the assertion after the note
        // is entered.
        driver.pickList(1)
        driver.waitFor(InputOrderInfoActivity::class.java)
        driver.click(R.id.paymentMethodRow)
        driver.waitFor(SelectPaymentMethodActivity::class.java)
        // The pump's result is ignored: this call only gives any dialog the payment screen raises
        // time to close before the in-car button is pressed.
        driver.pump(5.0) { driver.dialogText() == null }
        driver.click(R.id.selectInCarButton)
        driver.waitFor(InputOrderInfoActivity::class.java)
        driver.click(R.id.attensionRow)
        driver.waitFor(InputTextActivity::class.java)
        driver.top.findViewById<EditText>(R.id.textBox).setText("By the north gate")
        driver.click(R.id.acceptButton)
        driver.waitFor(InputOrderInfoActivity::class.java)
        assertEquals("3" + str(R.string.lbl_passengers_count), text(R.id.orderMember))
        assertEquals(str(R.string.payment_method_in_car_settlement), text(R.id.paymentMethod))
        assertEquals("By the north gate", text(R.id.attensionData))

        driver.click(R.id.acceptButton)
        driver.waitDialog("Your taxi is on its way")
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(TaxiOrderHistoryDetailActivity::class.java, 20.0)
        check(driver.pump(15.0) { text(R.id.carTypeText) == "Large (up to 9)" }) { "detail: ${driver.dialogText()}" }
        assertTrue(text(R.id.pickupPoint).startsWith("Gion"))
        // The two large cars nearest the pickup took the order, in the user's name.
        val carList = driver.top.findViewById<RecyclerView>(R.id.carInfoListView)
        assertTrue(driver.pump(5.0) { AppDriver.texts(carList).containsAll(listOf("1203", "1205")) })
        // single() fails unless the server stored exactly one order.
        val order = server.withState { server.taxi.orders.values.single() }
        assertEquals(listOf("1203", "1205"), order.cars.map { it.radioNo })
        // The request body the server received records the 3 passengers and the user's kana name.
        assertEquals(3, order.request.path("passenger").path("numberPassenger").asInt())
        assertEquals("ヤマダ タロウ", order.request.path("passenger").path("passengerName").asText())
    }

    @Test
    fun reserveATaxiForLater() {
        openPickup()
        driver.click(R.id.setDatetimeButton)
        driver.waitFor(SelectReservationDatetimeAcrivity::class.java)
        val picker = driver.top.findViewById<DatePicker>(R.id.pickerDate)
        // Takes the day after the picker's initial date. Adding the day through Calendar rolls
        // month and year ends over correctly.
        val day = Calendar.getInstance().apply { set(picker.year, picker.month, picker.dayOfMonth); add(Calendar.DATE, 1) }
        picker.updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
        driver.click(R.id.acceptButton)
        driver.waitFor(SelectPickupLocationActivity::class.java)
        val reserved = text(R.id.setDatetimeButton)
        // Calendar months start at 0, hence the +1 in the expected yyyy/MM/dd prefix. The first
        // argument is the message shown if the assertion fails.
        assertTrue(reserved, reserved.startsWith("%04d/%02d/%02d ".format(day[Calendar.YEAR], day[Calendar.MONTH] + 1, day[Calendar.DAY_OF_MONTH])))

        setPickupHere()
        driver.waitDialog(str(R.string.title_show_to_select_dialog))
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[0])
        driver.waitFor(InputOrderInfoActivity::class.java)
        // The order screen must show exactly the reservation text that the pickup screen's button
        // showed.
        check(driver.pump(15.0) { text(R.id.orderTime) == reserved && driver.dialogText() == null }) { "order screen: ${driver.dialogText()}" }
        driver.click(R.id.acceptButton)
        driver.waitDialog("Reservation accepted")
        // The confirmation dialog writes the date with hyphens, so the slashes are swapped before
        // matching.
        assertTrue(driver.dialogText()!!.contains(reserved.replace('/', '-')))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(TaxiOrderHistoryDetailActivity::class.java, 20.0)
        // take(10) keeps only the yyyy/MM/dd part of the reservation text.
        check(driver.pump(15.0) { text(R.id.reserveDate).startsWith(reserved.take(10)) }) { "detail: ${driver.dialogText()}" }
        val order = server.withState { server.taxi.orders.values.single() }
        assertEquals(2, order.orderType)
        // The reservation is stored with no cars assigned, unlike the immediate order in
        // orderATaxiNow.
        assertTrue(order.cars.isEmpty())
    }

    @Test
    fun anEmptySearchWordSendsNothingAndAPickupOutsideTheAreaIsRefused() {
        val pickup = openPickup()
        val map = map(pickup)
        val before = map.cameraPosition.target
        // Text made only of spaces: no search is sent, no dialog appears and the camera does not
        // move.
        driver.top.findViewById<EditText>(R.id.searchBox).setText("  ")
        driver.click(R.id.searchButton)
        // The button takes one press per 3 seconds.
        driver.pump(3.2)
        assertNull(driver.dialogText())
        assertEquals(before, map.cameraPosition.target)

        driver.top.findViewById<EditText>(R.id.searchBox).setText("Kansai Airport")
        driver.click(R.id.searchButton)
        // An exact double comparison: the camera must land on the search result's latitude itself.
        check(driver.pump(15.0) { map.cameraPosition.target.latitude == 34.432 }) { "search: ${driver.dialogText()}" }
        setPickupHere()
        driver.waitDialog("Orders cannot be taken for this place.")
        // The refusal keeps the user on the pickup screen.
        assertTrue(driver.top is SelectPickupLocationActivity)
    }

    @Test
    fun aRefusedDispatchShowsTheServersTitleAndMessage() {
        openOrderWithoutDestination()
        // The user's permission is changed after the order screen is already open, so the refusal
        // comes only when the order is sent.
        server.withState { s -> s.users.getValue(1001).apply { allowOrdering = false; rankReason = "A fare of an earlier ride is unpaid." } }
        driver.click(R.id.acceptButton)
        driver.waitDialog("A fare of an earlier ride is unpaid.")
        assertTrue(driver.dialogText()!!.startsWith("Ordering not allowed"))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is InputOrderInfoActivity)
        // The refusal happens before any order is stored on the server.
        assertTrue(server.withState { server.taxi.orders.isEmpty() })
    }

    @Test
    fun anOrderNoCarTakesIsCancelledByTheApp() {
        openOrderWithoutDestination()
        // Marking every car as not empty means no car can take the order.
        server.withState { server.taxi.cars.forEach { it.empty = false } }
        driver.click(R.id.acceptButton)
        // The app asks for the order's state once a second, 16 times, then cancels it.
        driver.waitDialog(str(R.string.common_dialog_message_timeout), 45.0)
        val order = server.withState { server.taxi.orders.values.single() }
        // The order was never taken, was cancelled once, and was polled exactly 16 times.
        assertNull(order.orderResult)
        assertEquals(1, order.cancelResult)
        assertEquals(16, order.polls)
        assertTrue(driver.top is InputOrderInfoActivity)
    }
}
