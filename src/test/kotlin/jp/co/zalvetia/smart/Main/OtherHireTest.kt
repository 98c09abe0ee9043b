/*
 * Walks the other-hire reservation flow from the top page through AppDriver under Robolectric. The
 * flow chooses an area, a start, the hours of use and a car, then sets the pickup, destination and
 * route spots, enters name, mail and payment, and sends the reservation. Each test then checks
 * both the screens and the request the server recorded. openReservation brings each test to the
 * reservation screen with its options loaded, and placeAt, landmark and stayAtEachSpot drive the
 * sub-screens that return to it. reserve accepts the company's answer and lands on the order
 * detail. The error-path tests check the refusal dialogs and that server.hire.orders stays empty.
 */
package jp.co.zalvetia.smart.Main

import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import jp.co.zalvetia.smart.Main.view.activity.history.HireOrderingHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.CheckRouteSpotsActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.InputOtherHireReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.SelectOtherHireActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckRouteTimeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.CreditCard

/** Reserving an other hire (orderType 5) from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtherHireTest {
    private val driver = AppDriver()
    private val server get() = driver.server
    /**
     * Reads from driver.top, whatever activity is in front at call time, so callers first wait for
     * the right screen.
     */
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    /**
     * Formats a string resource with args; for example, lbl_yen with "-" gives the fee shown
     * before any place is set.
     */
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    /** From the top page: the Kyoto area, the offered start, 3 hours of use, a sedan for 2; the reservation screen with its options loaded. */
    private fun openReservation(): InputOtherHireReservationInfoActivity {
        driver.startSignedIn()
        driver.click(R.id.top_button_hire_other)
        driver.waitReady(SelectOtherHireActivity::class.java)
        // Picks the first area row.
        driver.pickRow(R.id.listViewGolfPack, 0)
        driver.waitFor(InputHireReserveDatetimeActivity::class.java)
        driver.acceptOfferedStart()
        // Sets 3 hours of use, which gives the 3 × 5,000 = 15,000 yen fee checked later.
        driver.chooseUsage(3)
        driver.click(R.id.acceptButton)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        driver.chooseCar()
        // The screen counts as ready once the driver option row is visible and a payment method is
        // filled in. These show that its options and default payment have loaded.
        return driver.waitReady(InputOtherHireReservationInfoActivity::class.java) {
            driver.top.findViewById<View>(R.id.driverOption).visibility == View.VISIBLE && text(R.id.paymentMethod).isNotEmpty()
        }
    }

    /** Searches [word] on the location map (one hit moves the map there) and sets the map centre. */
    private fun placeAt(word: String) {
        // Called after a row tap that opens the location map, and returns once the centre is set.
        driver.waitReady(SelectHireLocationActivity::class.java)
        driver.searchAndSetCentre(word)
    }

    /** Picks landmark [child] of the landmark tab [tab] (1 = stations, 2 = hotels, 3 = sightseeing). */
    private fun landmark(tab: Int, child: Int) {
        val screen = driver.waitReady(SelectHireLocationActivity::class.java)
        val tabs = screen.findViewById<TabLayout>(R.id.airportTab)
        // The tabs are filled after the screen loads, so this waits until index tab exists. If it
        // does not, check throws with the tab count.
        check(driver.pump(10.0) { tabs.tabCount > tab }) { "tabs: ${tabs.tabCount}" }
        tabs.getTabAt(tab)!!.select()
        driver.pump(0.3)
        val list = screen.findViewById<ExpandableListView>(R.id.airportTabList)
        // Group 0 is expanded so that its children get flat positions.
        list.expandGroup(0)
        driver.pump(0.3)
        // Converts (group 0, child) to a flat position. With group 0 expanded at the top, child 0
        // becomes flat position 1, since the group header is 0.
        val flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child))
        // performItemClick with the adapter's own view and id stands in for a tap and goes through
        // the list's click handling.
        list.performItemClick(list.adapter.getView(flat, null, list), flat, list.adapter.getItemId(flat))
    }

    /** The route spots' names as the route screen lists them. */
    private fun spots(): List<String> {
        val list = driver.top.findViewById<RecyclerView>(R.id.listViewStopping)
        // The count comes from the adapter and each name from the row the driver returns for that
        // index.
        return (0 until list.adapter!!.itemCount).map { driver.row(R.id.listViewStopping, it).findViewById<TextView>(R.id.valueText).text.toString() }
    }

    /** On the route time screen: a stay of [hours] at each spot, then on with the list button. */
    private fun stayAtEachSpot(hours: Int, spots: Int) {
        driver.waitReady(CheckRouteTimeActivity::class.java) { text(R.id.timeRequiredText).isNotEmpty() }
        // The list button stays disabled until a stay is set for the spots.
        assertFalse(driver.top.findViewById<View>(R.id.listButton).isEnabled)
        for (i in 1..spots) {
            // Spot rows are indexes 1 to spots, and row 0 is not one of them. Each row opens the
            // time picker, which returns here.
            driver.row(R.id.airportTabList, i).findViewById<View>(R.id.stoppingTimeRow).performClick()
            driver.waitFor(SelectReservationDatetimeAcrivity::class.java)
            driver.turn(driver.top.findViewById(R.id.hourPicker), hours)
            driver.click(R.id.acceptButton)
            driver.waitReady(CheckRouteTimeActivity::class.java)
        }
        driver.click(R.id.listButton)
    }

    /** Reserve, accept the company's answer and reach the order's detail. */
    private fun reserve(): HireOrderingHistoryDetailActivity {
        driver.click(R.id.acceptButton)
        // Waits up to 30 seconds for the company's answer.
        driver.waitDialog("Kyoto Hire has your reservation", 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // The detail counts as loaded once the company name is filled in.
        return driver.waitReady(HireOrderingHistoryDetailActivity::class.java) { text(R.id.orderCompany).isNotEmpty() }
    }

    /**
     * single() fails the test unless exactly one order was recorded.
     */
    private fun order() = server.withState { server.hire.orders.values.single() }

    @Test
    fun reserveAnOtherHireWithARouteAndReachItsDetail() {
        openReservation()
        assertEquals(str(R.string.lbl_yen, "-"), text(R.id.singlePrice))
        driver.click(R.id.departureRow)
        placeAt("Kyoto Station")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        driver.click(R.id.destinationRow)
        placeAt("Kyoto Imperial Palace")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.departurePoint))
        assertEquals("Kyoto Imperial Palace, Kamigyo Ward, Kyoto", text(R.id.destinationPoint))
        // The fee once the places are known: 3 hours of a sedan at 5,000 yen an hour; the child seat adds 1,000.
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "15,000") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }

        // The first tap opens the route spots screen, and each later tap on the same id there adds
        // a spot.
        driver.click(R.id.stoppingRow)
        driver.waitReady(CheckRouteSpotsActivity::class.java)
        driver.click(R.id.stoppingRow)
        // Tab 3, child 0 is the first sightseeing landmark.
        landmark(3, 0)
        driver.waitReady(CheckRouteSpotsActivity::class.java)
        driver.click(R.id.stoppingRow)
        landmark(3, 1)
        driver.waitReady(CheckRouteSpotsActivity::class.java)
        assertEquals(listOf("Kiyomizu-dera", "Kinkaku-ji"), spots())
        driver.click(R.id.routeCheck)
        stayAtEachSpot(hours = 1, spots = 2)
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        assertTrue(AppDriver.texts(driver.top.findViewById(R.id.listViewStopping)).containsAll(listOf("Kiyomizu-dera", "Kinkaku-ji")))
        // Turns on the first option, the child seat as the final detail check shows, raising the
        // fee from 15,000 to 16,000.
        driver.row(R.id.listViewOption, 0).findViewById<View>(R.id.optionSwitch).performClick()
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "16,000") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }

        reserve()
        val order = order()
        assertEquals(5, order.orderType)
        val route = order.request.path("originalRouteOrder").path("routeSpots")
        // orderOfVisit counts from 1 in the order the spots were listed.
        assertEquals(listOf("Kiyomizu-dera" to 1, "Kinkaku-ji" to 2), route.map { it.path("spot").path("displayAddress").asText() to it.path("orderOfVisit").asInt() })
        // One hour at each spot is sent as 60 minutes.
        assertEquals(listOf(60, 60), route.map { it.path("stayMinutes").asInt() })
        assertEquals("Kyoto Hire", text(R.id.orderCompany))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.pickupPoint))
        assertEquals("Kyoto Imperial Palace, Kamigyo Ward, Kyoto", text(R.id.destinationPoint))
        val stops = AppDriver.texts(driver.top.findViewById(R.id.listViewStopping))
        // Kiyomizu-dera must appear, and before Kinkaku-ji.
        assertTrue(stops.toString(), stops.indexOf("Kiyomizu-dera") in 0 until stops.indexOf("Kinkaku-ji"))
        assertEquals(str(R.string.lbl_yen_or_more, "16,000"), text(R.id.estimateFare))
        assertTrue(AppDriver.texts(driver.top.window.decorView).contains("Child seat"))
    }

    @Test
    fun routeSpotsAreReorderedAndRemovedAndTheRouteChecked() {
        openReservation()
        driver.click(R.id.departureRow)
        placeAt("Kyoto Station")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        driver.click(R.id.stoppingRow)
        driver.waitReady(CheckRouteSpotsActivity::class.java)
        // Adds two sightseeing landmarks, then the first hotel.
        for ((tab, child) in listOf(3 to 0, 3 to 1, 2 to 0)) {
            driver.click(R.id.stoppingRow)
            landmark(tab, child)
            driver.waitReady(CheckRouteSpotsActivity::class.java)
        }
        assertEquals(listOf("Kiyomizu-dera", "Kinkaku-ji", "Hotel Karasuma"), spots())
        // Edit mode: the first spot dragged below the second, then the (now) second removed.
        driver.click(R.id.stoppingDelete)
        assertEquals(str(R.string.btn_finish), text(R.id.stoppingDelete))
        // Dragging row 0 onto row 1 swaps the first two spots.
        driver.dragRow(driver.top.findViewById(R.id.listViewStopping), 0, 1)
        assertEquals(listOf("Kinkaku-ji", "Kiyomizu-dera", "Hotel Karasuma"), spots())
        // deleteBtn reveals the row's delete action and delete confirms it, both on row 1.
        driver.row(R.id.listViewStopping, 1).findViewById<View>(R.id.deleteBtn).performClick()
        driver.row(R.id.listViewStopping, 1).findViewById<View>(R.id.delete).performClick()
        driver.pump(0.5)
        assertEquals(listOf("Kinkaku-ji", "Hotel Karasuma"), spots())
        // The route is checked once there is a drop-off: none chosen, so back to the pickup.
        assertFalse(driver.top.findViewById<View>(R.id.routeCheck).isEnabled)
        // The switch makes the drop-off the same as the pickup, which enables the route check.
        driver.click(R.id.equalSwitch)
        driver.click(R.id.routeCheck)
        // Two hours at each spot: longer than the 3 hours booked, which the screen points out; the user goes on.
        stayAtEachSpot(hours = 2, spots = 2)
        // Stays of 2 + 2 = 4 hours exceed the 3 booked, which raises this warning. Continue keeps
        // the route.
        driver.waitDialog(str(R.string.valid_message_orderenddatetimeshorttime))
        driver.pressDialogButton(str(R.string.btn_continue))
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        val stops = AppDriver.texts(driver.top.findViewById(R.id.listViewStopping))
        assertTrue(stops.toString(), stops.indexOf("Kinkaku-ji") in 0 until stops.indexOf("Hotel Karasuma") && "Kiyomizu-dera" !in stops)
        assertTrue(driver.top.findViewById<android.widget.Switch>(R.id.equalSwitch).isChecked)
    }

    @Test
    fun nameMailAndPaymentGoWithTheOrder() {
        // Gives user 1001 one card whose id, AA1, the request must carry as authAccountId.
        server.withState { server.payment.cards[1001] = mutableListOf(CreditCard("AA1", "1111", "3012", null, "2026-01-01T00:00:00+09:00")) }
        openReservation()
        fun input(rowId: Int, value: String) {
            driver.click(rowId)
            driver.waitFor(InputTextActivity::class.java)
            driver.top.findViewById<EditText>(R.id.textBox).setText(value)
            driver.click(R.id.acceptButton)
            driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        }
        input(R.id.nameButton, "佐藤 花子")
        input(R.id.mailRow, "hanako@example.com")
        driver.click(R.id.paymentMethodRow)
        driver.waitFor(SelectPaymentMethodActivity::class.java)
        driver.row(R.id.creditCardList, 0).findViewById<View>(R.id.creditCardButton).performClick()
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        assertEquals("佐藤 花子", text(R.id.orderName))
        assertEquals("hanako@example.com", text(R.id.mailAddress))
        // Only the prefix is compared, because card details may follow the method's name.
        assertTrue(text(R.id.paymentMethod).startsWith(str(R.string.payment_method_online_creditcard_settlement)))
        driver.click(R.id.departureRow)
        placeAt("Kyoto Station")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        // Makes the destination equal to the pickup, so the reservation passes the destination
        // check.
        driver.click(R.id.equalSwitch)

        reserve()
        val request = order().request
        // All four request fields are compared as text.
        assertEquals(listOf("佐藤 花子", "hanako@example.com", "1", "AA1"), listOf(request.path("passenger").path("kanjiName"),
            request.path("passenger").path("email"), request.path("paymentMethod"), request.path("authAccountId")).map { it.asText() })
        val shown = AppDriver.texts(driver.top.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("佐藤 花子", "hanako@example.com")))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.destinationPoint))
    }

    // ---- rules and error paths ----

    @Test
    fun aReservationNeedsThePickupTheDestinationAndAMail() {
        openReservation()
        // Taps reserve, expects the given refusal dialog and closes it.
        fun refused(message: Int) {
            driver.click(R.id.acceptButton)
            driver.waitDialog(str(message))
            driver.pressDialogButton(str(R.string.btn_close))
        }
        // The checks come in this order: pickup first, then destination, then mail.
        refused(R.string.valid_message_orderpickuplocation)
        driver.click(R.id.departureRow)
        placeAt("Kyoto Station")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        refused(R.string.valid_message_orderendlocation)
        driver.click(R.id.equalSwitch)
        driver.click(R.id.mailRow)
        driver.waitFor(InputTextActivity::class.java)
        // Clearing the text leaves the order without a mail address.
        driver.top.findViewById<EditText>(R.id.textBox).setText("")
        driver.click(R.id.acceptButton)
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        refused(R.string.valid_message_ordermail)
        // None of the refusals sent an order.
        assertTrue(server.withState { server.hire.orders.isEmpty() })
    }

    @Test
    fun aReservationTheServerRefusesKeepsItsRouteForTheNextTry() {
        openReservation()
        driver.click(R.id.departureRow)
        placeAt("Kyoto Station")
        driver.waitReady(InputOtherHireReservationInfoActivity::class.java)
        driver.click(R.id.equalSwitch)
        // The user may no longer order. The server's refusal carries rankReason, which the dialog
        // must show.
        server.withState { s -> s.users.getValue(1001).apply { allowOrdering = false; rankReason = "A fare of an earlier ride is unpaid." } }
        driver.click(R.id.acceptButton)
        driver.waitDialog("A fare of an earlier ride is unpaid.", 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // Reaching the spots screen from the same screen shows that the reservation screen stayed
        // in front after the refusal.
        driver.click(R.id.stoppingRow)
        driver.waitReady(CheckRouteSpotsActivity::class.java)
        assertTrue(server.withState { server.hire.orders.isEmpty() })
    }

    @Test
    fun aDestinationOutsideTheHireAreaIsRefused() {
        openReservation()
        driver.click(R.id.destinationRow)
        placeAt("Osaka Station")
        // The area error is formatted with the destination label.
        driver.waitDialog(str(R.string.common_dialog_message_hireavailableareaerror, str(R.string.common_dialog_text_destination)))
        driver.pressDialogButton(str(R.string.btn_close))
        // The user stays on the location screen to pick again.
        assertTrue(driver.top is SelectHireLocationActivity)
    }
}
