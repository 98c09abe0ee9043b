package jp.co.zalvetia.smart.Main

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import jp.co.zalvetia.smart.Main.view.activity.history.HireOrderingHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckDetailsActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckRouteTimeActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckSightseeingRouteActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CreateCourseActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.InputSightseeingReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectModelCourseActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectSightseeingActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectSightseeingCourseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sightseeing hire by a model course, by a course of one's own and as a free plan, from the top page, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SightseeingTest {
    private val driver = AppDriver()
    private val server get() = driver.server
    private val top get() = driver.top
    private fun text(id: Int) = top.findViewById<TextView>(id).text.toString()
    private fun texts() = AppDriver.texts(top.window.decorView)
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)
    private fun orders() = server.withState { server.hire.orders.values.toList() }

    @After
    fun tearDown() = driver.stop()

    // ---- driving the screens ----

    /** Row [index] of a ListView as shown. */
    private fun listRow(list: ListView, index: Int): View {
        check(driver.pump(5.0) { list.childCount > index - list.firstVisiblePosition }) { "no row $index" }
        return list.getChildAt(index - list.firstVisiblePosition)
    }

    private fun field(target: Any, type: Class<*>, name: String): Any? = type.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun selectTab(id: Int) {
        val tabs = top.findViewById<TabLayout>(R.id.airportTab)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.id == id }.select()
        driver.pump(0.5)
    }

    private fun map(fragmentId: Int): GoogleMap {
        val fragment = (top as FragmentActivity).supportFragmentManager.findFragmentById(fragmentId) as SupportMapFragment
        return field(fragment, SupportMapFragment::class.java, "map") as GoogleMap
    }

    /** Taps a marker as the map would: through the click listener the app set on the map (the stand-in does no hit-testing). */
    private fun tapMarker(map: GoogleMap, index: Int) {
        (field(map, GoogleMap::class.java, "markerClickListener") as GoogleMap.OnMarkerClickListener).onMarkerClick(map.markers[index])
        driver.pump(0.5)
    }

    // ---- the way through ----

    /** From the top page to the course types of the Kyoto area (the master's first hire company). */
    private fun openCourseTypes() {
        driver.startSignedIn()
        driver.click(R.id.top_button_hire_sight_seeing)
        driver.waitReady(SelectSightseeingActivity::class.java)
        driver.pickRow(R.id.listViewGolfPack, 0)
        driver.waitReady(SelectSightseeingCourseActivity::class.java)
    }

    /** The model courses of the Kyoto area. */
    private fun openModelCourses(): RecyclerView {
        openCourseTypes()
        driver.pickRow(R.id.listViewCourseSelect, 0)
        driver.waitReady(SelectModelCourseActivity::class.java) { top.findViewById<RecyclerView>(R.id.listViewCourseSelect).adapter != null }
        return top.findViewById(R.id.listViewCourseSelect)
    }

    private fun waitReservation() =
        driver.waitReady(InputSightseeingReservationInfoActivity::class.java) { top.findViewById<View>(R.id.driverOption).visibility == View.VISIBLE }

    /** Model course [course] of the Kyoto list, through its details page, the offered start, one sedan: the reservation screen. */
    private fun openModelCourseReservation(course: Int) {
        openModelCourses()
        driver.pickRow(R.id.listViewCourseSelect, course)
        driver.waitReady(CheckDetailsActivity::class.java)
        driver.click(R.id.acceptButton)
        driver.waitReady(InputHireReserveDatetimeActivity::class.java)
        driver.acceptOfferedStart()
        driver.click(R.id.acceptButton)
        driver.waitReady(InputHireCarTypeActivity::class.java)
        driver.chooseCar()
        waitReservation()
    }

    /** Course type [type] (1 own course, 2 free plan), the offered start, [hours] of usage, one sedan. */
    private fun throughDatetimeAndCar(type: Int, hours: Int) {
        openCourseTypes()
        driver.pickRow(R.id.listViewCourseSelect, type)
        driver.waitReady(InputHireReserveDatetimeActivity::class.java)
        driver.acceptOfferedStart()
        driver.chooseUsage(hours)
        driver.click(R.id.acceptButton)
        driver.waitReady(InputHireCarTypeActivity::class.java)
        driver.chooseCar()
    }

    /** Searches [word] on the map that [rowId] opens (one hit moves the map there) and sets the map centre. */
    private fun placeAt(rowId: Int, word: String) {
        driver.click(rowId)
        driver.waitReady(SelectHireLocationActivity::class.java)
        driver.searchAndSetCentre(word)
    }

    /** Reserves what the reservation screen holds and follows the accepted dialog to the order's detail. */
    private fun reserveToDetail() {
        driver.click(R.id.acceptButton)
        driver.waitDialog("Kyoto Hire has your reservation", 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitReady(HireOrderingHistoryDetailActivity::class.java) { text(R.id.orderCompany).isNotEmpty() }
    }

    /** An own course from Kyoto Station and back, to the course builder. */
    private fun openCourseBuilder(hours: Int) {
        throughDatetimeAndCar(1, hours)
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        placeAt(R.id.departureRow, "Kyoto Station")
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        driver.click(R.id.equalSwitch)
        driver.click(R.id.stoppingRow)
        driver.waitReady(CreateCourseActivity::class.java) { top.findViewById<TabLayout>(R.id.airportTab).tabCount > 0 }
    }

    private fun addRecommended(index: Int) {
        listRow(top.findViewById(R.id.airportTabList), index).findViewById<View>(R.id.recommendationAddButtonArea).performClick()
        driver.pump(0.3)
    }

    /** The stay at row [index] of the time table (1 = the first spot). */
    private fun chooseStay(index: Int, minutes: Int) {
        driver.click(R.id.stoppingTimeRow, driver.row(R.id.airportTabList, index))
        driver.waitFor(SelectReservationDatetimeAcrivity::class.java)
        driver.turn(top.findViewById(R.id.hourPicker), minutes / 60)
        driver.turn(top.findViewById(R.id.minutePicker), minutes % 60 / 5)
        driver.click(R.id.acceptButton)
        driver.waitFor(CheckRouteTimeActivity::class.java)
    }

    // ---- model course ----

    @Test
    fun reserveAModelCourse() {
        val courses = openModelCourses()
        assertEquals(3, courses.adapter!!.itemCount)
        assertEquals(listOf("Temples of Higashiyama", "About 4 hours", "Details"), AppDriver.texts(driver.row(R.id.listViewCourseSelect, 0)))
        val picture = driver.row(R.id.listViewCourseSelect, 1).findViewById<ImageView>(R.id.courseImage)
        check(driver.pump(10.0) { picture.drawable != null }) { "no picture" }

        driver.pickRow(R.id.listViewCourseSelect, 1)
        driver.waitReady(CheckDetailsActivity::class.java)
        assertEquals("Golden Pavilion and Arashiyama　About 5.5 hours", text(R.id.checkDetailsTitle))
        assertEquals(server.baseUrl + "Pages/ModelCourse/702.html", shadowOf(top.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        driver.click(R.id.acceptButton)
        // The course's hours are the usage time to start with.
        driver.waitReady(InputHireReserveDatetimeActivity::class.java)
        assertEquals("5:30", text(R.id.endTime).trim())
        driver.acceptOfferedStart()
        driver.click(R.id.acceptButton)
        driver.waitReady(InputHireCarTypeActivity::class.java)
        driver.chooseCar()
        waitReservation()
        assertEquals("About 5.5 hours\nGolden Pavilion and Arashiyama", text(R.id.modelCourse))

        placeAt(R.id.departureRow, "Kyoto Station")
        waitReservation()
        driver.click(R.id.equalSwitch)
        // 5.5 hours of a sedan at 5,000 yen an hour.
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "27,500") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        reserveToDetail()

        val order = orders().single()
        assertEquals(7, order.orderType)
        assertEquals(702, order.request.path("modelCourseOrder").path("modelCourseId").asInt())
        assertEquals(330L, java.time.Duration.between(order.start, order.end).toMinutes())
        assertEquals("Golden Pavilion and Arashiyama", text(R.id.modelCourse))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.pickupPoint))
        assertEquals(str(R.string.lbl_yen_or_more, "27,500"), text(R.id.estimateFare))
    }

    @Test
    fun aCourseWithNoBookableDateIsRefused() {
        // The night illumination tour is offered but has no season: the company refuses it on any date.
        openModelCourseReservation(2)
        placeAt(R.id.departureRow, "Kyoto Station")
        waitReservation()
        driver.click(R.id.equalSwitch)
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "15,000") }) { "fee: ${text(R.id.singlePrice)}" }
        driver.click(R.id.acceptButton)
        driver.waitDialog(str(R.string.common_dialog_message_hireorderdispatcherror, "No data was found."), 30.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(top is InputSightseeingReservationInfoActivity)
        assertTrue(orders().isEmpty())
    }

    @Test
    fun requiredFieldsMustBeFilledIn() {
        openModelCourses()
        driver.pickRow(R.id.listViewCourseSelect, 0)
        driver.waitReady(CheckDetailsActivity::class.java)
        driver.click(R.id.acceptButton)
        // No start yet: the date and time screen does not go on.
        driver.waitReady(InputHireReserveDatetimeActivity::class.java)
        assertFalse(top.findViewById<View>(R.id.acceptButton).isEnabled)
        driver.acceptOfferedStart()
        assertTrue(top.findViewById<View>(R.id.acceptButton).isEnabled)
        driver.click(R.id.acceptButton)
        driver.waitReady(InputHireCarTypeActivity::class.java)
        driver.chooseCar()
        waitReservation()
        // No pickup: the reservation is not sent.
        driver.click(R.id.acceptButton)
        driver.waitDialog(str(R.string.valid_message_orderpickuplocation))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(top is InputSightseeingReservationInfoActivity)
        assertTrue(orders().isEmpty())
    }

    // ---- a course of one's own, the free plan ----

    @Test
    fun reserveACourseOfOnesOwn() {
        openCourseBuilder(4)
        val recommended = top.findViewById<ListView>(R.id.airportTabList).adapter
        assertEquals(listOf("Kiyomizu-dera", "Kinkaku-ji", "Fushimi Inari Taisha", "Gion Shirakawa"),
            (0 until recommended.count).map { (recommended.getItem(it) as GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot).sightseeingSpotName })
        addRecommended(0)
        addRecommended(1)
        // A spot searched by keyword around the map centre (Kyoto Station): the tower's marker picks its card.
        selectTab(CreateCourseActivity.LANDMARK_TAB_ID)
        top.findViewById<EditText>(R.id.searchBoxLandmark).setText("Kyoto")
        driver.click(R.id.searchButtonLandmark)
        check(driver.pump(10.0) { top.findViewById<View>(R.id.hListBack).visibility == View.VISIBLE }) { "no cards; ${driver.dialogText()}" }
        val map = map(R.id.mapFragmentLandmark)
        assertEquals(2, map.markers.size)
        tapMarker(map, 1)
        val card = driver.row(R.id.horizontalList, 1)
        assertEquals("Kyoto Tower", card.findViewById<TextView>(R.id.cardTitle).text.toString())
        driver.click(R.id.addSightseeing, card)
        // A landmark of the recommended-spot type from its tab, then a spot found by the map tab's search.
        selectTab(4)
        val landmarks = top.findViewById<ExpandableListView>(R.id.airportTabListLandmark)
        landmarks.expandGroup(0)
        val nijo = landmarks.adapter.getView(1, null, landmarks)
        assertEquals("Nijo Castle", nijo.findViewById<TextView>(R.id.sslContentText).text.toString())
        driver.tap(nijo.findViewById(R.id.sslAddButtonArea))
        driver.pump(10.0) { driver.dialogText() == null }
        selectTab(CreateCourseActivity.MAP_TAB_ID)
        // A point with no place near it (Lake Biwa): closing the no-address dialog frees the screen for the search and set.
        map(R.id.mapFragment).moveCamera(CameraUpdateFactory.newLatLng(LatLng(35.25, 136.05)))
        driver.click(R.id.callButton)
        driver.click(R.id.callButton)
        driver.waitDialog(str(R.string.common_dialog_message_reversegeocodeselectedlocationerror, str(R.string.common_dialog_text_originalrouteorder)))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.searchAndSetCentre("Kinkaku-ji")
        driver.pump(10.0) { driver.dialogText() == null }
        driver.click(R.id.listButton)

        // Kiyomizu-dera, Kinkaku-ji, Kyoto Tower, Nijo Castle, the map's Kinkaku-ji: the tower moves up, the first Kinkaku-ji goes.
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        val stops = top.findViewById<RecyclerView>(R.id.listViewStopping)
        driver.row(R.id.listViewStopping, 2)
        driver.dragRow(stops, 2, 1)
        driver.click(R.id.stoppingDelete)
        driver.click(R.id.delete, driver.row(R.id.listViewStopping, 2))
        assertEquals(listOf("Kiyomizu-dera", "Kyoto Tower", "Nijo Castle", "Kinkaku-ji, Kita Ward, Kyoto"), (0 until stops.adapter!!.itemCount).map {
            driver.row(R.id.listViewStopping, it).findViewById<TextView>(R.id.airportText).text.toString()
        })

        // Minutes of travel from the directions (the stand-in's straight lines), then the stays.
        driver.click(R.id.routeCheck)
        driver.waitReady(CheckRouteTimeActivity::class.java) { top.findViewById<RecyclerView>(R.id.airportTabList).adapter != null }
        assertEquals(listOf("Kyoto Station, Shimogyo Ward, Kyoto", "Travel", "6分", "Kiyomizu-dera", "Stay", "Travel", "5分", "Kyoto Tower", "Stay",
            "Travel", "7分", "Nijo Castle", "Stay", "Travel", "7分", "Kinkaku-ji, Kita Ward, Kyoto", "Stay", "Travel", "14分"),
            texts().dropWhile { it != "Kyoto Station, Shimogyo Ward, Kyoto" }.take(19))
        assertFalse(top.findViewById<View>(R.id.listButton).isEnabled)
        chooseStay(1, 60)
        chooseStay(2, 50)
        chooseStay(3, 40)
        chooseStay(4, 30)
        assertEquals("3時間39分", text(R.id.timeRequiredText))
        driver.click(R.id.listButton)

        // The route is fixed on the reservation screen. 4 hours of a sedan.
        waitReservation()
        assertEquals(View.INVISIBLE, top.findViewById<View>(R.id.departurePointEdit).visibility)
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "20,000") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        reserveToDetail()

        val order = orders().single()
        assertEquals(8, order.orderType)
        val route = order.request.path("originalRouteOrder")
        assertEquals(219, route.path("totalHourNeeds").asInt())
        assertEquals(listOf(Triple(1, "Kiyomizu-dera", 60), Triple(2, "Kyoto Tower", 50), Triple(3, "Nijo Castle", 40), Triple(4, "Kinkaku-ji, Kita Ward, Kyoto", 30)),
            route.path("routeSpots").map { Triple(it.path("orderOfVisit").asInt(), it.path("spot").path("displayAddress").asText(), it.path("stayMinutes").asInt()) })
        assertEquals("KY0006", route.path("routeSpots").path(1).path("hireSightseeingSpot").path("mappleCode").asText())
        assertEquals(105, route.path("routeSpots").path(2).path("spot").path("landmarkId").asInt())
        val detail = texts()
        assertEquals(listOf("Pickup", "Kyoto Station, Shimogyo Ward, Kyoto", "Travel time", "6分", "Course spots", "Kiyomizu-dera", "60分", "Travel time", "5分",
            "Kyoto Tower", "50分", "Travel time", "7分", "Nijo Castle", "40分", "Travel time", "7分", "Kinkaku-ji, Kita Ward, Kyoto", "30分"),
            detail.dropWhile { it != "Pickup" }.take(19))
    }

    @Test
    fun reserveAFreePlanWithTransitPoints() {
        throughDatetimeAndCar(2, 3)
        waitReservation()
        placeAt(R.id.departureRow, "Kyoto Station")
        waitReservation()
        placeAt(R.id.stoppingRow, "Kinkaku-ji")
        waitReservation()
        // The row takes one tap in 3 seconds.
        driver.pump(3.1)
        placeAt(R.id.stoppingRow, "Arashiyama")
        waitReservation()
        driver.click(R.id.equalSwitch)
        // 3 hours of a sedan.
        check(driver.pump(15.0) { text(R.id.singlePrice) == str(R.string.lbl_yen_or_more, "15,000") }) { "fee: ${text(R.id.singlePrice)}, ${driver.dialogText()}" }
        reserveToDetail()

        val order = orders().single()
        assertEquals(4, order.orderType)
        assertEquals(listOf("Kinkaku-ji, Kita Ward, Kyoto", "Arashiyama, Ukyo Ward, Kyoto"), order.request.path("transitPoints").map { it.path("displayAddress").asText() })
        assertEquals(listOf("Pickup", "Kyoto Station, Shimogyo Ward, Kyoto", "Stops", "Kinkaku-ji, Kita Ward, Kyoto", "Arashiyama, Ukyo Ward, Kyoto"),
            texts().dropWhile { it != "Pickup" }.take(5))
    }

    @Test
    fun aRouteNeedsAtLeastOneSpot() {
        throughDatetimeAndCar(1, 4)
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        placeAt(R.id.departureRow, "Kyoto Station")
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        driver.click(R.id.equalSwitch)
        driver.click(R.id.routeCheck)
        driver.waitDialog(str(R.string.sightseeing_stoped_required_valid_message))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(top is CheckSightseeingRouteActivity)
    }

    @Test
    fun theTimeTableChecksTheStaysAgainstTwelveHoursAndTheBooking() {
        openCourseBuilder(4)
        addRecommended(0)
        driver.click(R.id.listButton)
        driver.waitReady(CheckSightseeingRouteActivity::class.java)
        driver.click(R.id.routeCheck)
        driver.waitReady(CheckRouteTimeActivity::class.java) { top.findViewById<RecyclerView>(R.id.airportTabList).adapter != null }
        // Every stay must be chosen first.
        assertFalse(top.findViewById<View>(R.id.listButton).isEnabled)
        // 12 hours' stay and 12 minutes' travel: over the 12 hours a course may last.
        chooseStay(1, 720)
        driver.click(R.id.listButton)
        driver.waitDialog(str(R.string.valid_message_detailinput, 12, 720))
        driver.pressDialogButton(str(R.string.btn_close))
        // The row and the button take one tap in 3 seconds.
        driver.pump(3.1)
        // 1 hour 12 minutes against the 4 hours booked: a warning, and the user may go on.
        chooseStay(1, 60)
        driver.click(R.id.listButton)
        driver.waitDialog(str(R.string.valid_message_orderenddatetimeshorttime))
        driver.pressDialogButton(str(R.string.btn_continue))
        waitReservation()
    }
}
