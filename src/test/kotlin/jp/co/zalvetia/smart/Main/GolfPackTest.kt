/*
 * Drives the app under Robolectric through the golf pack flow and checks both the screens and the
 * orders the server recorded. The path runs from the top page to the date and time screen, then to
 * the car type screen with golf bags, then to the reservation screen. The private helpers build on
 * one another in that order: openDatetime, then openReservation, then reserve, so each test starts
 * from the furthest step it needs. Each step waits for the next activity, or for a condition on
 * driver.top, before touching its views, because the screens fill in asynchronously. All helpers
 * share the one AppDriver, which is stopped after each test.
 */
package jp.co.zalvetia.smart.Main

import android.content.DialogInterface
import android.view.View
import android.widget.DatePicker
import android.widget.ExpandableListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfLuggageActivity
import jp.co.zalvetia.smart.Main.view.activity.golfpack.InputGolfPackReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.golfpack.SelectGolfPackActivity
import jp.co.zalvetia.smart.Main.view.activity.golfpack.SelectGolfPackLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HireOrderingHistoryDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Reserving a golf pack from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GolfPackTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own driver, and no
     * app or server state carries over from one test to the next.
     */
    private val driver = AppDriver()
    /**
     * This is a getter, so it reads the driver's server each time it is used rather than once at
     * construction.
     */
    private val server get() = driver.server
    /**
     * Reads a TextView of the activity currently on top, so call it only after waiting for that
     * activity; an id that is not in that activity gives a null view and the call throws.
     */
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    /**
     * Formats a string resource with the app's own context, so expected texts use the same
     * resources and arguments the screens use, for instance lbl_yen_or_more with "22,500".
     */
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    /** From the top page, the Kyoto area (the master's first hire company), to the date and time screen. */
    private fun openDatetime(): InputHireReserveDatetimeActivity {
        driver.startSignedIn()
        driver.click(R.id.top_button_hire_golf)
        driver.waitFor(SelectGolfPackActivity::class.java)
        // Later expectations on Kyoto Hire and on Kyoto-area courses rely on choosing row 0 here.
        driver.pickRow(R.id.listViewGolfPack, 0)
        return driver.waitFor(InputHireReserveDatetimeActivity::class.java)
    }

    /** Car type [carRow] of the list, [cars] cars, 2 passengers, 2 golf bags. */
    private fun chooseCar(carRow: Int, cars: Int = 1) = driver.chooseCar(carRow, cars) {
        // This block is handed to driver.chooseCar along with the row and count. It opens the
        // golf-bag row, picks entry 2 of the luggage list and waits to be back on the car type
        // screen.
        driver.click(R.id.golfbagRow)
        driver.waitFor(SelectNoOfLuggageActivity::class.java)
        driver.pickList(2)
        driver.waitFor(InputHireCarTypeActivity::class.java)
    }

    /** Up to the reservation screen with the offered date and time and one sedan; its options loaded. */
    private fun openReservation(): InputGolfPackReservationInfoActivity {
        openDatetime()
        // Takes the offered start and the driver's usage choice before accepting, so nothing in
        // the reservation path depends on the current clock beyond what the screen offers.
        driver.acceptOfferedStart()
        driver.chooseUsage()
        driver.click(R.id.acceptButton)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        chooseCar(0)
        // The reservation screen loads its options and payment method after it opens. Waiting
        // until the driver option row is visible and a payment method is shown keeps later clicks
        // off a half-filled screen.
        return driver.waitReady(InputGolfPackReservationInfoActivity::class.java) {
            driver.top.findViewById<View>(R.id.driverOption).visibility == View.VISIBLE && text(R.id.paymentMethod).isNotEmpty()
        }
    }

    /** Searches [word] on the pickup map (one hit moves the map there) and sets the map centre as the pickup. */
    private fun pickupAt(word: String) {
        driver.click(R.id.departureRow)
        driver.waitReady(SelectHireLocationActivity::class.java)
        // Returns on whatever screen follows setting the centre. Callers then wait either for the
        // reservation screen or, for a place outside the area, for the refusal dialog.
        driver.searchAndSetCentre(word)
    }

    /** Reserves a golf pack up to its detail screen: the course, the pickup, the car waits there until the return. */
    private fun reserve(withOption: Boolean): HireOrderingHistoryDetailActivity {
        openReservation()
        driver.click(R.id.orderGolfFieldRow)
        // The course picker is an ExpandableListView under the id airportTabList; its groups are
        // prefectures and its children are courses.
        val courses = driver.waitReady(SelectGolfPackLocationActivity::class.java).findViewById<ExpandableListView>(R.id.airportTabList)
        // Golf courses within the Kyoto company's range, by prefecture: Shiga, Kyoto, Osaka (the Hyogo one is too far).
        assertEquals(3, courses.expandableListAdapter.groupCount)
        // Group 1 is Kyoto in the Shiga, Kyoto, Osaka order. It is expanded and given time to lay
        // out so that its first child has a flat position.
        courses.expandGroup(1)
        driver.pump(0.3)
        // Clicks on an ExpandableListView take flat positions, which count visible groups and
        // children together. With only Kyoto expanded, Shiga is at 0, Kyoto at 1, and Kyoto's
        // child 0 at 2.
        val flat = courses.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
        // performItemClick needs a row view, so one is built from the adapter; this runs the
        // list's own child-click handling without any scrolling.
        courses.performItemClick(courses.adapter.getView(flat, null, courses), flat, courses.adapter.getItemId(flat))
        driver.waitReady(InputGolfPackReservationInfoActivity::class.java)
        assertEquals("North Hills Country Club", text(R.id.orderGolfField))

        pickupAt("Kyoto Station")
        driver.waitReady(InputGolfPackReservationInfoActivity::class.java)
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.departurePoint))
        // Back to the pickup after golf: the fee shows once the drop-off is known. 5 hours of a sedan at 5,000 yen an hour, less 10 %.
        driver.click(R.id.equalSwitch)
        // The fee needs the drop-off, which the switch has just set to the pickup, so the price is
        // polled for up to 15 seconds. On a timeout the message carries the price text and any
        // dialog text, to tell a wrong fee from a server error.
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "22,500") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        if (withOption) {
            val options = driver.top.findViewById<RecyclerView>(R.id.listViewOption)
            // Adapter position 1 is the second option row. The pump waits until RecyclerView has
            // laid it out, so that findViewHolderForAdapterPosition is not null.
            driver.pump(5.0) { options.findViewHolderForAdapterPosition(1) != null }
            assertEquals("English-speaking driver", options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.optionText).text.toString())
            options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.optionSwitch).performClick()
            // The option adds 3,000 yen, so 22,500 + 3,000 = 25,500. The price is polled again
            // because it is recalculated.
            check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "25,500") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        }
        driver.click(R.id.acceptButton)
        // Accepting sends the order. Up to 30 seconds are allowed for the company's confirmation
        // dialog, whose close button leads to the order's detail screen.
        driver.waitDialog("Kyoto Hire has your reservation", 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        return driver.waitReady(HireOrderingHistoryDetailActivity::class.java) { text(R.id.orderCompany).isNotEmpty() }
    }

    @Test
    fun reserveAGolfPack() {
        reserve(withOption = true)
        // withState reads the server's recorded orders, and single() fails if the flow sent no
        // order or more than one.
        val order = server.withState { server.hire.orders.values.single() }
        assertEquals(6, order.orderType)
        assertEquals(listOf(2), order.request.path("hireOptions").map { it.path("hireOptionSettingId").asInt() })
        // The order spans 300 minutes, that is 5 hours, matching the 5 hours priced on the
        // reservation screen.
        assertEquals(300L, java.time.Duration.between(order.start, order.end).toMinutes())

        assertEquals("Kyoto Hire", text(R.id.orderCompany))
        assertEquals("North Hills Country Club", text(R.id.golfField))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.pickupPoint))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.destinationPoint))
        assertEquals("Sedan", text(R.id.carTypeText))
        assertEquals(str(R.string.lbl_yen_or_more, "25,500"), text(R.id.estimateFare))
        // The chosen option is found by searching every text under the window, not through a
        // dedicated view id.
        assertTrue(AppDriver.texts(driver.top.window.decorView).contains("English-speaking driver"))
    }

    @Test
    fun cancelAGolfPackFromItsDetail() {
        reserve(withOption = false)
        // The cancel goes through two dialogs: first a confirmation, whose positive button is
        // pressed, then an outcome dialog that is closed.
        driver.click(R.id.orderCancelButton)
        driver.waitDialog(str(R.string.dialog_message_cancel))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.waitDialog(str(R.string.dialog_message_cancel_success))
        driver.pressDialogButton(str(R.string.btn_close))
        // The cancel button hides once the detail shows the cancelled order; up to 10 seconds are
        // allowed for that.
        check(driver.pump(10.0) { driver.top.findViewById<View>(R.id.orderCancelButton).visibility == View.GONE }) { "still cancellable" }
        assertEquals(57, server.withState { server.hire.orders.values.single().displayOrderStatus })
    }

    @Test
    fun theStartMustBeInTheBookableWindowAndTheUsageWithinItsBounds() {
        openDatetime()
        driver.click(R.id.orderTimeRow)
        val picker = driver.waitFor(SelectHireReserveDatetimeActivity::class.java).findViewById<DatePicker>(R.id.pickerDate)
        fun shown() = LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth)
        // Golf pack: bookable from 3 days ahead (4 once 18:00 has passed in Japan) for a year; the picker keeps to that.
        val tokyo = ZoneId.of("Asia/Tokyo")
        // Seconds are cut before comparing, so at exactly 18:00 the window starts 3 days ahead and
        // at 18:01 it starts 4. For example, at 18:30 Japanese time on the 10th, first is the
        // 14th.
        val first = LocalDate.now(tokyo).plusDays(if (LocalTime.now(tokyo).withSecond(0).withNano(0) > LocalTime.of(18, 0)) 4 else 3)
        // Asking for a date two years ahead must be clamped by the picker's maximum to first plus
        // 365 days.
        picker.updateDate(first.year + 2, first.monthValue - 1, first.dayOfMonth)
        assertEquals(first.plusDays(365), shown())
        // One day before the window must be raised to first by the picker's minimum.
        picker.updateDate(first.year, first.monthValue - 1, first.dayOfMonth - 1)
        assertEquals(first, shown())
        driver.turn(driver.top.findViewById(R.id.hourPicker), 10)
        driver.turn(driver.top.findViewById(R.id.minutePicker), 0)
        driver.click(R.id.acceptButton)
        driver.waitFor(InputHireReserveDatetimeActivity::class.java)
        // The accepted start is shown as the date in yyyy/MM/dd form followed by the chosen 10:00.
        assertEquals(first.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 10:00", text(R.id.orderTime))

        // Usage: from 5 hours (golfPackMinMinutes) to 14 (maxHours).
        driver.click(R.id.orderEndTimeRow)
        driver.waitFor(SelectHireReserveDatetimeActivity::class.java)
        val hours = driver.top.findViewById<NumberPicker>(R.id.hourPicker)
        assertEquals(5, hours.minValue)
        assertEquals(14, hours.maxValue)
        // 14 hours and 1 minute is one minute over the 840-minute limit (14 × 60), so accepting
        // must raise the over-usage dialog carrying 840.
        driver.turn(hours, 14)
        driver.turn(driver.top.findViewById(R.id.minutePicker), 1)
        driver.click(R.id.acceptButton)
        driver.waitDialog(str(R.string.valid_message_usagetime_over, 840))
    }

    @Test
    fun aPickupOutsideTheHireAreaIsRefused() {
        openReservation()
        // Tokyo Station lies outside the Kyoto company's area, so the pickup is refused with the
        // departure wording and the app stays on the map screen.
        pickupAt("Tokyo Station")
        driver.waitDialog(str(R.string.common_dialog_message_hireavailableareaerror, str(R.string.common_dialog_text_departure)))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is SelectHireLocationActivity)
    }

    @Test
    fun anUnavailableCarTypeIsRefused() {
        openDatetime()
        driver.acceptOfferedStart()
        driver.chooseUsage()
        driver.click(R.id.acceptButton)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        // The Kyoto company has one luxury sedan: two are not available.
        chooseCar(1, cars = 2)
        // The refusal comes after the car choice. The app stays on the car type screen with the
        // requested type still shown.
        driver.waitDialog(str(R.string.common_dialog_message_hireorderavailable_possibleerror))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is InputHireCarTypeActivity)
        assertEquals("Luxury sedan", text(R.id.infoText))
    }
}
