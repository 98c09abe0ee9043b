package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfLuggageActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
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

/** J6: reserving a golf pack from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GolfPackTest {
    private val driver = AppDriver()
    private val server get() = driver.server
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    @After
    fun tearDown() = driver.stop()

    private fun click(id: Int, root: View = driver.top.window.decorView) {
        checkNotNull(root.findViewById<View>(id)) { "no view $id on ${driver.top.javaClass.simpleName}" }.performClick()
        driver.pump(0.3)
    }

    private fun waitDialog(part: String, seconds: Double = 20.0) =
        check(driver.pump(seconds) { driver.dialogText()?.contains(part) == true }) { "no dialog with \"$part\"; dialog: ${driver.dialogText()}" }

    private fun <T : Activity> waitReady(type: Class<T>, ready: () -> Boolean = { true }): T {
        val screen = driver.waitFor(type, 20.0)
        check(driver.pump(20.0) { driver.dialogText() == null && ready() }) { "${type.simpleName} not ready; dialog: ${driver.dialogText()}" }
        return screen
    }

    private fun pickList(index: Int) {
        val list = driver.top.findViewById<ListView>(R.id.unitListView)
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        driver.pump(0.3)
    }

    private fun pickRow(listId: Int, index: Int, root: View = driver.top.window.decorView) {
        val list = root.findViewById<RecyclerView>(listId)
        driver.pump(5.0) { list.findViewHolderForAdapterPosition(index) != null }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        driver.pump(0.3)
    }

    /** Sets a picker as a user's scroll does (its value-change listener hears of it). */
    private fun turn(picker: NumberPicker, value: Int) {
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(picker, value, true)
    }

    /** From the top page, the Kyoto area (the master's first hire company), to the date and time screen. */
    private fun openDatetime(): InputHireReserveDatetimeActivity {
        driver.startSignedIn()
        click(R.id.top_button_hire_golf)
        driver.waitFor(SelectGolfPackActivity::class.java)
        pickRow(R.id.listViewGolfPack, 0)
        return driver.waitFor(InputHireReserveDatetimeActivity::class.java)
    }

    /** The start the picker offers (the first bookable day) and the golf pack's shortest usage (5 hours). */
    private fun acceptOfferedDatetime() {
        click(R.id.orderTimeRow)
        driver.waitFor(SelectHireReserveDatetimeActivity::class.java)
        click(R.id.acceptButton)
        driver.waitFor(InputHireReserveDatetimeActivity::class.java)
        click(R.id.orderEndTimeRow)
        driver.waitFor(SelectHireReserveDatetimeActivity::class.java)
        click(R.id.acceptButton)
        driver.waitFor(InputHireReserveDatetimeActivity::class.java)
    }

    /** Car type [carRow] of the list, [cars] cars, 2 passengers, 2 golf bags. */
    private fun chooseCar(carRow: Int, cars: Int = 1) {
        click(R.id.carSelect)
        driver.waitFor(SelectCarTypeActivity::class.java)
        pickRow(R.id.carListView, carRow)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        if (cars > 1) {
            click(R.id.unitRow)
            driver.waitFor(SelectNoOfUnitActivity::class.java)
            pickList(cars - 1)
            driver.waitFor(InputHireCarTypeActivity::class.java)
        }
        click(R.id.peopleRow)
        driver.waitFor(SelectNoOfPeopleActivity::class.java)
        pickList(1)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        click(R.id.golfbagRow)
        driver.waitFor(SelectNoOfLuggageActivity::class.java)
        pickList(2)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        click(R.id.acceptButton)
    }

    /** Up to the reservation screen with the offered date and time and one sedan; its options loaded. */
    private fun openReservation(): InputGolfPackReservationInfoActivity {
        openDatetime()
        acceptOfferedDatetime()
        click(R.id.acceptButton)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        chooseCar(0)
        return waitReady(InputGolfPackReservationInfoActivity::class.java) {
            driver.top.findViewById<View>(R.id.driverOption).visibility == View.VISIBLE && text(R.id.paymentMethod).isNotEmpty()
        }
    }

    /** Searches [word] on the pickup map (one hit moves the map there) and sets the map centre as the pickup. */
    private fun pickupAt(word: String) {
        click(R.id.departureRow)
        waitReady(SelectHireLocationActivity::class.java)
        driver.top.findViewById<EditText>(R.id.searchBox).setText(word)
        click(R.id.searchButton)
        driver.pump(5.0) { driver.dialogText() == null }
        click(R.id.callButton)
        click(R.id.callButton)
    }

    /** Reserves a golf pack up to its detail screen: the course, the pickup, the car waits there until the return. */
    private fun reserve(withOption: Boolean): HireOrderingHistoryDetailActivity {
        openReservation()
        click(R.id.orderGolfFieldRow)
        val courses = waitReady(SelectGolfPackLocationActivity::class.java).findViewById<ExpandableListView>(R.id.airportTabList)
        // Golf courses within the Kyoto company's range, by prefecture: Shiga, Kyoto, Osaka (the Hyogo one is too far).
        assertEquals(3, courses.expandableListAdapter.groupCount)
        courses.expandGroup(1)
        driver.pump(0.3)
        val flat = courses.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
        courses.performItemClick(courses.adapter.getView(flat, null, courses), flat, courses.adapter.getItemId(flat))
        waitReady(InputGolfPackReservationInfoActivity::class.java)
        assertEquals("North Hills Country Club", text(R.id.orderGolfField))

        pickupAt("Kyoto Station")
        waitReady(InputGolfPackReservationInfoActivity::class.java)
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.departurePoint))
        // Back to the pickup after golf: the fee shows once the drop-off is known. 5 hours of a sedan at 5,000 yen an hour, less 10 %.
        click(R.id.equalSwitch)
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "22,500") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        if (withOption) {
            val options = driver.top.findViewById<RecyclerView>(R.id.listViewOption)
            driver.pump(5.0) { options.findViewHolderForAdapterPosition(1) != null }
            assertEquals("English-speaking driver", options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.optionText).text.toString())
            options.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.optionSwitch).performClick()
            check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "25,500") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        }
        click(R.id.acceptButton)
        waitDialog("Kyoto Hire has your reservation", 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        return waitReady(HireOrderingHistoryDetailActivity::class.java) { text(R.id.orderCompany).isNotEmpty() }
    }

    @Test
    fun reserveAGolfPack() {
        reserve(withOption = true)
        val order = server.withState { server.hire.orders.values.single() }
        assertEquals(6, order.orderType)
        assertEquals(listOf(2), order.request.path("hireOptions").map { it.path("hireOptionSettingId").asInt() })
        assertEquals(300L, java.time.Duration.between(order.start, order.end).toMinutes())

        assertEquals("Kyoto Hire", text(R.id.orderCompany))
        assertEquals("North Hills Country Club", text(R.id.golfField))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.pickupPoint))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.destinationPoint))
        assertEquals("Sedan", text(R.id.carTypeText))
        assertEquals(str(R.string.lbl_yen_or_more, "25,500"), text(R.id.estimateFare))
        assertTrue(AppDriver.texts(driver.top.window.decorView).contains("English-speaking driver"))
    }

    @Test
    fun cancelAGolfPackFromItsDetail() {
        reserve(withOption = false)
        click(R.id.orderCancelButton)
        waitDialog(str(R.string.dialog_message_cancel))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitDialog(str(R.string.dialog_message_cancel_success))
        driver.pressDialogButton(str(R.string.btn_close))
        check(driver.pump(10.0) { driver.top.findViewById<View>(R.id.orderCancelButton).visibility == View.GONE }) { "still cancellable" }
        assertEquals(57, server.withState { server.hire.orders.values.single().displayOrderStatus })
    }

    @Test
    fun theStartMustBeInTheBookableWindowAndTheUsageWithinItsBounds() {
        openDatetime()
        click(R.id.orderTimeRow)
        val picker = driver.waitFor(SelectHireReserveDatetimeActivity::class.java).findViewById<DatePicker>(R.id.pickerDate)
        fun shown() = LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth)
        // Golf pack: bookable from 3 days ahead (4 once 18:00 has passed in Japan) for a year; the picker keeps to that.
        val tokyo = ZoneId.of("Asia/Tokyo")
        val first = LocalDate.now(tokyo).plusDays(if (LocalTime.now(tokyo).withSecond(0).withNano(0) > LocalTime.of(18, 0)) 4 else 3)
        picker.updateDate(first.year + 2, first.monthValue - 1, first.dayOfMonth)
        assertEquals(first.plusDays(365), shown())
        picker.updateDate(first.year, first.monthValue - 1, first.dayOfMonth - 1)
        assertEquals(first, shown())
        turn(driver.top.findViewById(R.id.hourPicker), 10)
        turn(driver.top.findViewById(R.id.minutePicker), 0)
        click(R.id.acceptButton)
        driver.waitFor(InputHireReserveDatetimeActivity::class.java)
        assertEquals(first.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 10:00", text(R.id.orderTime))

        // Usage: from 5 hours (golfPackMinMinutes) to 14 (maxHours).
        click(R.id.orderEndTimeRow)
        driver.waitFor(SelectHireReserveDatetimeActivity::class.java)
        val hours = driver.top.findViewById<NumberPicker>(R.id.hourPicker)
        assertEquals(5, hours.minValue)
        assertEquals(14, hours.maxValue)
        turn(hours, 14)
        turn(driver.top.findViewById(R.id.minutePicker), 1)
        click(R.id.acceptButton)
        waitDialog(str(R.string.valid_message_usagetime_over, 840))
    }

    @Test
    fun aPickupOutsideTheHireAreaIsRefused() {
        openReservation()
        pickupAt("Tokyo Station")
        waitDialog(str(R.string.common_dialog_message_hireavailableareaerror, str(R.string.common_dialog_text_departure)))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is SelectHireLocationActivity)
    }

    @Test
    fun anUnavailableCarTypeIsRefused() {
        openDatetime()
        acceptOfferedDatetime()
        click(R.id.acceptButton)
        driver.waitFor(InputHireCarTypeActivity::class.java)
        // The Kyoto company has one luxury sedan: two are not available.
        chooseCar(1, cars = 2)
        waitDialog(str(R.string.common_dialog_message_hireorderavailable_possibleerror))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is InputHireCarTypeActivity)
        assertEquals("Luxury sedan", text(R.id.infoText))
    }
}
