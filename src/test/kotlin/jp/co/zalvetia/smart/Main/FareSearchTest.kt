package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FareDestinationLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FarePickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FareShowRouteInfoActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J4: the fare search, from the top page's drawer, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FareSearchTest {
    private val driver = AppDriver()
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()

    @After
    fun tearDown() = driver.stop()

    private fun click(id: Int, root: View = driver.top.window.decorView) {
        checkNotNull(root.findViewById<View>(id)) { "no view $id on ${driver.top.javaClass.simpleName}" }.performClick()
        driver.pump(0.3)
    }

    private fun map(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    @Test
    fun j1Experiment() {
        val f = driver.server.javaClass.getDeclaredField("routes").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        f.set(driver.server, (f.get(driver.server) as Map<String, Any>).filterKeys { it != "getfavoritelocation" })
        val top = driver.startSignedIn()
        click(R.id.menuButton)
        click(R.id.nav_favorite)
        val fav = driver.waitFor(jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity::class.java)
        driver.pump(1.0)
        println("J4X favorites: dialog=${driver.dialogText()}")
        fav.finish()
        driver.pump(5.0) { driver.top === top }
        Thread.sleep(600)
        click(R.id.menuButton)
        Thread.sleep(3100)
        click(R.id.nav_calc_fare)
        driver.waitFor(FarePickupLocationActivity::class.java)
        driver.pump(1.0)
        println("J4X fare: dialog=${driver.dialogText()} owner=${org.robolectric.shadows.ShadowDialog.getLatestDialog()?.ownerActivity?.javaClass?.simpleName} ctx=${org.robolectric.shadows.ShadowDialog.getLatestDialog()?.context}")
    }

    @Test
    fun explore() {
        driver.startSignedIn()
        click(R.id.menuButton)
        click(R.id.nav_calc_fare)
        val pickup = driver.waitFor(FarePickupLocationActivity::class.java)
        driver.pump(3.0) { driver.dialogText() != null }
        println("J4 pickup dialog: ${driver.dialogText()} camera=${map(pickup).cameraPosition}")
        click(R.id.callButton)
        println("J4 after 1st press: ${text(R.id.callButton)} zoom=${map(pickup).cameraPosition.zoom}")
        click(R.id.callButton)
        driver.pump(10.0) { driver.top !is FarePickupLocationActivity || driver.dialogText()?.let { !it.contains("読み込み") } == true }
        println("J4 after 2nd press: top=${driver.top.javaClass.simpleName} dialog=${driver.dialogText()}")
        val dest = driver.waitFor(FareDestinationLocationActivity::class.java)
        driver.pump(3.0)
        println("J4 dest: dialog=${driver.dialogText()} camera=${map(dest).cameraPosition} texts=${AppDriver.texts(dest.window.decorView)}")
        driver.top.findViewById<EditText>(R.id.searchBox).setText("Kiyomizu")
        click(R.id.searchButton)
        driver.pump(5.0) { map(dest).cameraPosition.target.latitude == 34.9949 || driver.dialogText() != null }
        println("J4 dest after search: dialog=${driver.dialogText()} camera=${map(dest).cameraPosition}")
        click(R.id.callButton)
        click(R.id.callButton)
        driver.pump(10.0) { driver.top !is FareDestinationLocationActivity }
        println("J4 after dest press: top=${driver.top.javaClass.simpleName} dialog=${driver.dialogText()}")
        val route = driver.waitFor(FareShowRouteInfoActivity::class.java)
        driver.pump(10.0) { route.supportFragmentManager.fragments.isNotEmpty() || driver.dialogText() != null }
        driver.pump(1.0)
        println("J4 route: dialog=${driver.dialogText()} texts=${AppDriver.texts(route.window.decorView)}")
        click(R.id.optionCheck)
        driver.pump(5.0)
        println("J4 route no toll: dialog=${driver.dialogText()} texts=${AppDriver.texts(route.window.decorView)}")
        click(R.id.orderButton)
        driver.pump(10.0)
        println("J4 after order: top=${driver.top.javaClass.simpleName} dialog=${driver.dialogText()} acts=${driver.activities.map { it.javaClass.simpleName }}")
        driver.pump(5.0)
        println("J4 after order: top=${driver.top.javaClass.simpleName} dialog=${driver.dialogText()} texts=${AppDriver.texts(driver.top.window.decorView)}")
    }
}
