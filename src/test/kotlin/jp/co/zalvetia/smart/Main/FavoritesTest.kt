package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoriteDetailsActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.SelectFavoriteLocationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.FavoritePlace

/** J10: favourite places, from the top page's drawer and the order screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val driver = AppDriver()
    private val server get() = driver.server

    @After
    fun tearDown() = driver.stop()

    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    private fun click(id: Int, root: View = driver.top.window.decorView) {
        checkNotNull(root.findViewById<View>(id)) { "no view $id on ${driver.top.javaClass.simpleName}" }.performClick()
        driver.pump(0.3)
    }

    private fun waitDialog(part: String, seconds: Double = 20.0) =
        check(driver.pump(seconds) { driver.dialogText()?.contains(part) == true }) { "no dialog with \"$part\"; dialog: ${driver.dialogText()}" }

    private fun map(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    private fun saved(userId: Int = 1001): List<FavoritePlace> = server.withState { server.favorites.of(userId).toList() }

    /** The names the list shows, in its order. */
    private fun names(): List<String> {
        val list = driver.top.findViewById<RecyclerView>(R.id.favoriteList)
        driver.pump(1.0)
        return (0 until (list.adapter?.itemCount ?: 0)).map { i ->
            driver.pump(2.0) { list.findViewHolderForAdapterPosition(i) != null }
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.favoriteName).text.toString()
        }
    }

    private fun row(position: Int): View {
        val list = driver.top.findViewById<RecyclerView>(R.id.favoriteList)
        check(driver.pump(5.0) { list.findViewHolderForAdapterPosition(position) != null }) { "no row $position; dialog: ${driver.dialogText()}" }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** From the top page's drawer to the favourites list, loaded. */
    private fun openList(): FavoritesTopActivity {
        driver.startSignedIn()
        click(R.id.menuButton)
        click(R.id.nav_favorite)
        val top = driver.waitFor(FavoritesTopActivity::class.java)
        check(driver.pump(10.0) { top.findViewById<RecyclerView>(R.id.favoriteList).adapter != null || driver.dialogText() != null })
        return top
    }

    private fun inputText(row: Int, text: String) {
        click(row)
        driver.waitFor(InputTextActivity::class.java)
        driver.top.findViewById<EditText>(R.id.textBox).setText(text)
        click(R.id.acceptButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
    }

    @Test
    fun listTheFavourites() {
        openList()
        assertEquals(listOf("Home", "Office", "Shrine"), names())
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", row(1).findViewById<TextView>(R.id.favoriteAddress).text.toString())
        val edit = driver.top.findViewById<TextView>(R.id.modeChangeButton)
        assertEquals(str(R.string.btn_edit), edit.text.toString())
        assert(edit.isEnabled)
    }

    @Test
    fun addAFavourite() {
        openList()
        click(R.id.addButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
        inputText(R.id.favoriteNameRow, "Temple")
        click(R.id.favoriteLocationRow)
        val select = driver.waitFor(SelectFavoriteLocationActivity::class.java)
        driver.top.findViewById<EditText>(R.id.searchBox).setText("Kinkaku")
        click(R.id.searchButton)
        val map = map(select)
        check(driver.pump(15.0) { map.cameraPosition.target.latitude == 35.0394 }) { "search: ${driver.dialogText()}" }
        click(R.id.setFavoriteLocationButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
        check(driver.pump(10.0) { driver.top.findViewById<TextView>(R.id.favoriteAddress).text.toString() == "Kinkaku-ji, Kita Ward, Kyoto" }) {
            "address: ${driver.top.findViewById<TextView>(R.id.favoriteAddress).text}; dialog: ${driver.dialogText()}"
        }
        inputText(R.id.pickupLocationLow, "By the ticket office")
        click(R.id.setFavoriteBtn)
        waitDialog(str(R.string.common_dialog_message_registerfavoritelocationsuccess))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(FavoritesTopActivity::class.java)
        check(driver.pump(10.0) { names().size == 4 }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        assertEquals(listOf("Home", "Office", "Shrine", "Temple"), names())
        val added = saved().last()
        assertEquals(4, added.index)
        assertEquals("By the ticket office", added.pickupLocation)
        assertEquals(35.0394, added.at.lat, 0.0001)
        assertEquals(135.7292, added.at.lng, 0.0001)
    }

    @Test
    fun editAFavourite() {
        openList()
        row(1).performClick()
        driver.waitFor(FavoriteDetailsActivity::class.java)
        assertEquals("Office", driver.top.findViewById<TextView>(R.id.favoriteName).text.toString())
        inputText(R.id.favoriteNameRow, "Station")
        click(R.id.setFavoriteBtn)
        waitDialog(str(R.string.common_dialog_title_favoriteedit))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(FavoritesTopActivity::class.java)
        check(driver.pump(10.0) { names().getOrNull(1) == "Station" }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        assertEquals(listOf("Home", "Station", "Shrine"), saved().map { it.name })
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", saved()[1].address)
    }
}
