package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FareDestinationLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FarePickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FareShowRouteInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectDestinationLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.ShowRouteInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The fare search, from the top page's drawer, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FareSearchTest {
    private val driver = AppDriver()
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)
    private fun text(id: Int, root: View = driver.top.window.decorView) = view<TextView>(id, root).text.toString()

    @After
    fun tearDown() = driver.stop()

    /** The shown view with [id] (the route screen's fragment holds a hidden button of the same id). */
    private fun <T : View> view(id: Int, root: View = driver.top.window.decorView): T {
        @Suppress("UNCHECKED_CAST")
        return checkNotNull(AppDriver.find(root) { it.id == id && it.isShown } ?: root.findViewById(id)) {
            "no view ${driver.app.resources.getResourceEntryName(id)} on ${driver.top.javaClass.simpleName}"
        } as T
    }

    private fun map(activity: Activity) = map((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment))

    private fun map(fragment: Fragment?): GoogleMap {
        var map: GoogleMap? = null
        (fragment as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    private fun search(word: String) {
        driver.top.findViewById<EditText>(R.id.searchBox).setText(word)
        driver.click(R.id.searchButton)
    }

    /** Searches [word] (one hit) and waits until the map shows it. */
    private fun searchTo(word: String, lat: Double) {
        val map = map(driver.top)
        search(word)
        check(driver.pump(15.0) { map.cameraPosition.target.latitude == lat }) { "search $word: ${driver.dialogText()}" }
    }

    /** The fare search's first screen, from the top page's drawer. */
    private fun openFareSearch(): FarePickupLocationActivity {
        driver.startSignedIn()
        driver.click(R.id.menuButton)
        driver.click(R.id.nav_calc_fare)
        return driver.waitFor(FarePickupLocationActivity::class.java)
    }

    /** Presses the pickup/destination button twice: the first press zooms in to 19, the second takes the map centre. */
    private fun setHere() {
        driver.click(R.id.callButton)
        driver.click(R.id.callButton)
    }

    private fun waitRoute(): FareShowRouteInfoActivity {
        val route = driver.waitFor(FareShowRouteInfoActivity::class.java, 20.0)
        check(driver.pump(15.0) { route.supportFragmentManager.fragments.size == 1 && driver.dialogText() == null }) { "route: ${driver.dialogText()}" }
        return route
    }

    /** The pickup at the device position, the destination Kiyomizu-dera by search: the route and fare screen. */
    private fun openRouteToKiyomizu(): FareShowRouteInfoActivity {
        openFareSearch()
        setHere()
        driver.waitFor(FareDestinationLocationActivity::class.java)
        searchTo("Kiyomizu", 34.9949)
        setHere()
        return waitRoute()
    }

    private fun fare(route: FareShowRouteInfoActivity) = route.supportFragmentManager.fragments.single().requireView().let {
        listOf(text(R.id.normalPriceData, it), text(R.id.specialPriceData, it), text(R.id.routeTimeData, it), text(R.id.routeMessage, it))
    }

    @Test
    fun pickThePickupOnTheMapAndTheDestinationBySearch() {
        val pickup = openFareSearch()
        // The first press only zooms in; the map centre (the device position) is taken on the second.
        driver.click(R.id.callButton)
        assertEquals(19f, map(pickup).cameraPosition.zoom)
        assertEquals(str(R.string.btn_search_up), text(R.id.callButton))
        assertTrue(driver.top === pickup)
        driver.click(R.id.callButton)

        driver.waitFor(FareDestinationLocationActivity::class.java)
        assertEquals(str(R.string.btn_destination_search), text(R.id.callButton))
        searchTo("Kiyomizu", 34.9949)
        setHere()

        waitRoute()
        assertTrue(text(R.id.pickupPoint).startsWith("Gion"))
        assertEquals("Kiyomizu-dera, Higashiyama Ward, Kyoto", text(R.id.destinationPoint))
        assertEquals(listOf(ApTopPageActivity::class.java, FarePickupLocationActivity::class.java, FareDestinationLocationActivity::class.java,
            FareShowRouteInfoActivity::class.java), driver.activities.map { it.javaClass })
    }

    @Test
    fun theRouteAndItsFaresWithAndWithoutTollRoads() {
        val route = openRouteToKiyomizu()
        assertTrue(view<Switch>(R.id.optionSwitch).isChecked)
        // About 2.4 km: 500 yen for the first 1.2 km, then 100 yen per 260 m begun; late at night 20 % more.
        assertEquals(listOf("1,000円", "1,200円", "5分", str(R.string.text_message_meter_fare)), fare(route))
        assertEquals("22時 ~ 5時", text(R.id.midnightTimeZoneData, route.supportFragmentManager.fragments.single().requireView()))
        // The route runs from the pickup to the destination on the fragment's map.
        val line = map(route.supportFragmentManager.fragments.single().childFragmentManager.findFragmentById(R.id.mapFragment)).polylines.single().points
        assertEquals(35.0116, line.first().latitude, 0.001)
        assertEquals(34.9949, line.last().latitude, 0.001)

        // Without toll roads the route is 15 % longer: a tap on the row flips the switch.
        driver.click(R.id.optionCheck)
        check(driver.pump(15.0) { fare(route)[0] == "1,200円" }) { "no toll roads: ${fare(route)} ${driver.dialogText()}" }
        assertFalse(view<Switch>(R.id.optionSwitch).isChecked)
        assertEquals(listOf("1,200円", "1,440円", "6分", str(R.string.text_message_meter_fare_not_use)), fare(route))

        // Back keeps the choice: the destination set again shows the route without toll roads.
        route.onBackPressed()
        driver.waitFor(FareDestinationLocationActivity::class.java)
        setHere()
        val again = waitRoute()
        assertFalse(view<Switch>(R.id.optionSwitch).isChecked)
        assertEquals("1,200円", fare(again)[0])
        // A tap on the switch itself.
        driver.click(R.id.optionSwitch)
        check(driver.pump(15.0) { fare(again)[0] == "1,000円" }) { "toll roads: ${fare(again)} ${driver.dialogText()}" }

        // "Reset fare" goes back to the pickup screen.
        driver.click(R.id.resetFareButton)
        driver.waitFor(FarePickupLocationActivity::class.java)
        assertEquals(listOf(ApTopPageActivity::class.java, FarePickupLocationActivity::class.java), driver.activities.map { it.javaClass })
        assertEquals(str(R.string.btn_search), text(R.id.callButton))
    }

    @Test
    fun orderATaxiWithBothPlacesFilledIn() {
        openFareSearch()
        searchTo("Kyoto Station", 34.9858)
        setHere()
        val destination = driver.waitFor(FareDestinationLocationActivity::class.java)
        // The destination map starts at the pickup; the user drags it to Kinkaku-ji.
        map(destination).moveCamera(CameraUpdateFactory.newLatLng(LatLng(35.0390, 135.7290)))
        setHere()
        val fare = fare(waitRoute())[0]
        driver.click(R.id.orderButton)

        // The taxi order starts with the fare search's places: the pickup map at Kyoto Station ...
        val pickup = driver.waitFor(SelectPickupLocationActivity::class.java)
        assertEquals(listOf(ApTopPageActivity::class.java, SelectPickupLocationActivity::class.java), driver.activities.map { it.javaClass })
        assertEquals(LatLng(34.9858, 135.7588), map(pickup).cameraPosition.target)
        setHere()
        driver.waitDialog(str(R.string.title_show_to_select_dialog))
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[1])
        // ... and the destination map at Kinkaku-ji.
        val taxiDestination = driver.waitFor(SelectDestinationLocationActivity::class.java)
        assertEquals(LatLng(35.0390, 135.7290), map(taxiDestination).cameraPosition.target)
        setHere()
        val route = driver.waitFor(ShowRouteInfoActivity::class.java, 20.0)
        check(driver.pump(15.0) { route.supportFragmentManager.fragments.size == 3 && driver.dialogText() == null }) { "routes: ${driver.dialogText()}" }
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.pickupPoint))
        assertEquals("Kinkaku-ji, Kita Ward, Kyoto", text(R.id.destinationPoint))
        assertEquals(fare, text(R.id.normalPriceData, route.supportFragmentManager.fragments[0].requireView()))
    }

    @Test
    fun aDestinationOutsideTheAreaIsRefusedWhenThePickupIsOutsideToo() {
        // A pickup outside every company's area still goes on to the destination.
        openFareSearch()
        searchTo("Kansai Airport", 34.432)
        setHere()
        val destination = driver.waitFor(FareDestinationLocationActivity::class.java)
        setHere()
        driver.waitDialog(str(R.string.common_dialog_message_outofbusinessareadistination))
        assertTrue(driver.dialogText()!!.startsWith(str(R.string.common_dialog_title_error)))
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top === destination)

        // A destination inside an area: its company quotes the fare. The map stays at zoom 19, so one press (after
        // the 3 seconds the button takes between presses) sets it.
        searchTo("Kyoto Station", 34.9858)
        driver.pump(3.0)
        driver.click(R.id.callButton)
        val route = waitRoute()
        assertTrue(text(R.id.pickupPoint).startsWith("Kansai Airport"))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.destinationPoint))
        // About 78 km at Kyoto Taxi's rates (Osaka Taxi's would give 31,500円).
        assertEquals("30,200円", fare(route)[0])
    }

    @Test
    fun aPickupInsideTheAreaTakesARideToADestinationOutsideIt() {
        openFareSearch()
        setHere()
        driver.waitFor(FareDestinationLocationActivity::class.java)
        searchTo("Kansai Airport", 34.432)
        setHere()
        val route = waitRoute()
        assertEquals("Kansai Airport, Senshu-kuko-kita, Izumisano", text(R.id.destinationPoint))
        // The pickup's company quotes the fare: about 81 km at Kyoto Taxi's rates.
        assertEquals("31,300円", fare(route)[0])
    }

    @Test
    fun aSearchWithNoHitSaysSoAndSeveralHitsAreOfferedToChooseFrom() {
        val pickup = openFareSearch()
        val before = map(pickup).cameraPosition.target
        search("Nagoya")
        driver.waitDialog(str(R.string.common_dialog_message_searchkeywordnotfound))
        assertTrue(driver.dialogText()!!.startsWith(str(R.string.common_dialog_title_info)))
        driver.pressDialogButton(str(R.string.btn_close))
        assertEquals(before, map(pickup).cameraPosition.target)

        // The search button takes one press per 3 seconds.
        driver.pump(3.0)
        search("Higashiyama")
        driver.waitFor(SelectSearchResultLocationActivity::class.java)
        val list = driver.top.findViewById<RecyclerView>(R.id.locationListView)
        driver.pump(5.0) { list.findViewHolderForAdapterPosition(1) != null }
        assertTrue(AppDriver.texts(list).any { it.startsWith("Gion") })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        driver.waitFor(FarePickupLocationActivity::class.java)
        check(driver.pump(5.0) { map(pickup).cameraPosition.target.latitude == 34.9949 }) { "chosen: ${map(pickup).cameraPosition}" }
    }
}
