/*
 * Drives the app's favourite-place screens in Robolectric and checks both what the screens show
 * and what the server holds for user 1001. Every step goes through AppDriver: it signs in, clicks
 * views by id on whichever activity is on top, pumps until a condition holds or a time limit
 * passes, and reads dialogs. Server state is read only inside server.withState. The list tests
 * reach FavoritesTopActivity from the drawer, and the picker test reaches it from the pick-up
 * screen. The legacy tests seed an SQLite table before start-up, then check which rows reach the
 * server and which stay behind.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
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
import jp.co.zalvetia.smart.Main.view.activity.taxi.InputOrderInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.ShowRouteInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.FavoritePlace

/** Favourite places, from the top page's drawer and the order screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver and server, and
     * no state carries over between tests.
     */
    private val driver = AppDriver()
    /**
     * A getter, so each use reads the driver's server at that moment rather than a value captured
     * at construction.
     */
    private val server get() = driver.server

    /**
     * Runs after every test, failed or not, so the driver is stopped even when an assertion
     * throws.
     */
    @After
    fun tearDown() = driver.stop()

    /**
     * Looks the id up on driver.top at call time, so the result depends on which activity is in
     * front. If that screen lacks the id, reading .text throws.
     */
    private fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()
    /**
     * Assertions compare against the app's own string resources, formatted with args, rather than
     * literal wording.
     */
    private fun str(id: Int, vararg args: Any) = driver.app.getString(id, *args)

    /**
     * The map arrives by callback, so it is captured into a local while the test pumps for up to 5
     * s. If the callback never fires, map!! throws. The activity must be a FragmentActivity
     * holding a SupportMapFragment at R.id.mapFragment, or the casts throw.
     */
    private fun map(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        ((activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        driver.pump(5.0) { map != null }
        return map!!
    }

    /**
     * toList copies the server's list inside withState, so callers get a snapshot taken under the
     * server's state access. The default user is the one whose list the tests read and edit.
     */
    private fun saved(userId: Int = 1001): List<FavoritePlace> = server.withState { server.favorites.of(userId).toList() }

    /** The names the list shows, in its order. */
    private fun names(): List<String> {
        val list = driver.top.findViewById<RecyclerView>(R.id.favoriteList)
        // The row count comes from the adapter, or 0 when there is none. Each name is read through
        // row(), which waits for that position's view holder, so rows that are never laid out make
        // this fail instead of being skipped.
        return (0 until (list.adapter?.itemCount ?: 0)).map { i -> row(i).findViewById<TextView>(R.id.favoriteName).text.toString() }
    }

    private fun row(position: Int): View {
        val list = driver.top.findViewById<RecyclerView>(R.id.favoriteList)
        // Waits up to 5 s for a view holder at the position. If none appears, the
        // IllegalStateException carries the current dialog text, which shows an error dialog that
        // may be blocking the list.
        check(driver.pump(5.0) { list.findViewHolderForAdapterPosition(position) != null }) { "no row $position; dialog: ${driver.dialogText()}" }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** From the top page's drawer to the favourites list, loaded. */
    private fun openList(): FavoritesTopActivity {
        driver.startSignedIn()
        driver.click(R.id.menuButton)
        driver.click(R.id.nav_favorite)
        val top = driver.waitFor(FavoritesTopActivity::class.java)
        // The list counts as loaded once the RecyclerView has an adapter. Loading can take up to
        // 15 s before the helper gives up.
        check(driver.pump(15.0) { top.findViewById<RecyclerView>(R.id.favoriteList).adapter != null }) { "no list; dialog: ${driver.dialogText()}" }
        return top
    }

    /**
     * The row argument is the id of the row to click. Text is put in with setText rather than
     * typed, then accepted, and the helper returns once the details screen is back on top.
     */
    private fun inputText(row: Int, text: String) {
        driver.click(row)
        driver.waitFor(InputTextActivity::class.java)
        driver.top.findViewById<EditText>(R.id.textBox).setText(text)
        driver.click(R.id.acceptButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
    }

    @Test
    fun listTheFavourites() {
        openList()
        // The server's three seeded places appear in their stored order, and row 1's address line
        // shows the place's full address.
        assertEquals(listOf("Home", "Office", "Shrine"), names())
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", row(1).findViewById<TextView>(R.id.favoriteAddress).text.toString())
        val edit = driver.top.findViewById<TextView>(R.id.modeChangeButton)
        assertEquals(str(R.string.btn_edit), edit.text.toString())
        // With a non-empty list the edit toggle is enabled;
        // anEmptyListShowsNoRowsAndCannotBeEdited checks the opposite case.
        assertTrue(edit.isEnabled)
    }

    @Test
    fun addAFavourite() {
        openList()
        driver.click(R.id.addButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
        inputText(R.id.favoriteNameRow, "Temple")
        driver.click(R.id.favoriteLocationRow)
        val select = driver.waitFor(SelectFavoriteLocationActivity::class.java)
        driver.top.findViewById<EditText>(R.id.searchBox).setText("Kinkaku")
        driver.click(R.id.searchButton)
        val map = map(select)
        // Compares the camera's target latitude with == on a Double. The app must therefore centre
        // on the search result's exact value, the same one later checked on the saved place.
        check(driver.pump(15.0) { map.cameraPosition.target.latitude == 35.0394 }) { "search: ${driver.dialogText()}" }
        driver.click(R.id.setFavoriteLocationButton)
        driver.waitFor(FavoriteDetailsActivity::class.java)
        check(driver.pump(10.0) { driver.top.findViewById<TextView>(R.id.favoriteAddress).text.toString() == "Kinkaku-ji, Kita Ward, Kyoto" }) {
            "address: ${driver.top.findViewById<TextView>(R.id.favoriteAddress).text}; dialog: ${driver.dialogText()}"
        }
        // pickupLocationLow is the row that sets the place's pick-up note, which the test later
        // reads back as pickupLocation.
        inputText(R.id.pickupLocationLow, "By the ticket office")
        driver.click(R.id.setFavoriteBtn)
        driver.waitDialog(str(R.string.common_dialog_message_registerfavoritelocationsuccess))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(FavoritesTopActivity::class.java)
        // The list reloads after the success dialog is closed, so the test waits for the fourth
        // row rather than asserting at once.
        check(driver.pump(10.0) { names().size == 4 }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        assertEquals(listOf("Home", "Office", "Shrine", "Temple"), names())
        val added = saved().last()
        // The new place gets index 4, one past the three seeded places, and coordinates within
        // 0.0001 of the searched point.
        assertEquals(4, added.index)
        assertEquals("By the ticket office", added.pickupLocation)
        assertEquals(35.0394, added.at.lat, 0.0001)
        assertEquals(135.7292, added.at.lng, 0.0001)
    }

    @Test
    fun editAFavourite() {
        openList()
        // Row 1 is "Office", so its details screen opens with that name filled in.
        row(1).performClick()
        driver.waitFor(FavoriteDetailsActivity::class.java)
        assertEquals("Office", driver.top.findViewById<TextView>(R.id.favoriteName).text.toString())
        inputText(R.id.favoriteNameRow, "Station")
        driver.click(R.id.setFavoriteBtn)
        // The edit result is matched by the favoriteedit title resource, not by a message.
        driver.waitDialog(str(R.string.common_dialog_title_favoriteedit))
        driver.pressDialogButton(str(R.string.btn_close))
        driver.waitFor(FavoritesTopActivity::class.java)
        check(driver.pump(10.0) { names().getOrNull(1) == "Station" }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        // Only the name changes on the server. The address in 136 stays as it was, so saving the
        // details keeps fields the user did not touch.
        assertEquals(listOf("Home", "Station", "Shrine"), saved().map { it.name })
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", saved()[1].address)
    }

    @Test
    fun reorderByDragging() {
        openList()
        // The same button toggles edit mode. While editing, its label reads btn_finish.
        driver.click(R.id.modeChangeButton)
        assertEquals(str(R.string.btn_finish), driver.top.findViewById<TextView>(R.id.modeChangeButton).text.toString())
        driver.dragRow(driver.top.findViewById(R.id.favoriteList), 0, 1)
        // The drag reorders the list on screen at once, before anything is saved.
        assertEquals(listOf("Office", "Home", "Shrine"), names())
        driver.click(R.id.modeChangeButton)
        // Pressing finish sends the new order; the label returns to btn_edit only after that
        // completes, so the test waits for it.
        check(driver.pump(10.0) { driver.top.findViewById<TextView>(R.id.modeChangeButton).text.toString() == str(R.string.btn_edit) }) { "dialog: ${driver.dialogText()}" }
        // Indexes are renumbered 1 to 3 in the new order: dragging position 0 onto 1 gives Office
        // 1, Home 2, Shrine 3.
        assertEquals(listOf("Office" to 1, "Home" to 2, "Shrine" to 3), saved().map { it.name to it.index })
    }

    @Test
    fun deleteSeveralFavourites() {
        openList()
        driver.click(R.id.modeChangeButton)
        row(0).findViewById<View>(R.id.deleteButton).performClick()
        // Each delete button acts immediately while in edit mode, so the test waits for both the
        // server count and the list to shrink.
        check(driver.pump(10.0) { saved().size == 2 && names() == listOf("Office", "Shrine") }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        // After Home is gone, "Shrine" sits at position 1, so this removes Shrine and leaves
        // Office.
        row(1).findViewById<View>(R.id.deleteButton).performClick()
        check(driver.pump(10.0) { saved().size == 1 && names() == listOf("Office") }) { "list: ${names()}; dialog: ${driver.dialogText()}" }
        // The remaining place is renumbered from index 2 to 1, so the server keeps indexes
        // starting at 1 after deletions.
        assertEquals(1, saved().single().index)
        driver.click(R.id.modeChangeButton)
        assertEquals(str(R.string.btn_edit), driver.top.findViewById<TextView>(R.id.modeChangeButton).text.toString())
    }

    @Test
    fun pickFavouritesAsPickupAndDestination() {
        driver.startSignedIn()
        driver.click(R.id.top_button_taxi)
        val pickup = driver.waitFor(SelectPickupLocationActivity::class.java)
        // The favourites list opened from the pick-up screen works as a picker, not as the
        // editable list.
        driver.click(R.id.favListButton)
        driver.waitFor(FavoritesTopActivity::class.java)
        // The picker lists the favourites with an arrow and offers neither adding nor editing.
        assertEquals(View.GONE, driver.top.findViewById<View>(R.id.addButtonLayout).visibility)
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.favoriteArrow).visibility)
        // In picker mode a tap returns the chosen place to the pick-up screen instead of opening
        // details.
        row(0).performClick()
        driver.waitFor(SelectPickupLocationActivity::class.java)
        val map = map(pickup)
        // The pick-up map re-centres on row 0's place. The same exact-latitude comparison as in
        // addAFavourite applies.
        check(driver.pump(10.0) { map.cameraPosition.target.latitude == 35.0254 }) { "camera: ${map.cameraPosition.target}; dialog: ${driver.dialogText()}" }

        driver.click(R.id.callButton)
        driver.click(R.id.callButton)
        driver.waitDialog(str(R.string.title_show_to_select_dialog))
        // The third entry of R.array.dialog_item is the choice that opens the favourites list, as
        // the next wait shows.
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[2])
        driver.waitFor(FavoritesTopActivity::class.java)
        // Row 1's place becomes the destination, which is why 188 expects its address.
        row(1).performClick()
        val route = driver.waitFor(ShowRouteInfoActivity::class.java, 20.0)
        // The route screen is ready once it holds three fragments. The first one's view holds the
        // order button clicked below.
        check(driver.pump(15.0) { route.supportFragmentManager.fragments.size == 3 }) { "routes: ${driver.dialogText()}" }
        assertTrue(text(R.id.pickupPoint).startsWith("Kyoto Imperial Palace"))
        assertEquals("Kyoto Station, Shimogyo Ward, Kyoto", text(R.id.destinationPoint))
        // The click is resolved inside the first fragment's view, not across the whole activity.
        driver.click(R.id.orderButton, route.supportFragmentManager.fragments[0].requireView())
        driver.waitFor(InputOrderInfoActivity::class.java)
        // The favourite's pick-up note goes with the order.
        check(driver.pump(15.0) { text(R.id.attensionData) == "At the south gate" }) { "note: ${text(R.id.attensionData)}; dialog: ${driver.dialogText()}" }
    }

    @Test
    fun legacyFavouritesMoveToTheServerAtStart() {
        // The two rows are written before the app starts, because the move to the server happens
        // during start-up.
        legacyTable(legacyRow("20190401120000", 1, "Gym", "Gion, Higashiyama Ward, Kyoto", 35.0037, 135.7788),
            legacyRow("20190402120000", 2, "Park", "Arashiyama, Ukyo Ward, Kyoto", 35.0094, 135.6668))
        driver.startSignedIn()
        // Legacy places are appended after the server's three in listNum order. Their name,
        // address and longitude come from the reserYMD, hAddr and hPosX columns.
        assertEquals(listOf("Home", "Office", "Shrine", "Gym", "Park"), saved().map { it.name })
        assertEquals("Gion, Higashiyama Ward, Kyoto", saved()[3].address)
        assertEquals(135.6668, saved()[4].at.lng, 0.0001)
        // Once every row has moved, no user table is left in the database.
        assertEquals(listOf<String>(), legacyTables())
    }

    @Test
    fun aLegacyFavouriteTheServerRefusesStaysInTheTable() {
        // The second row's name is empty, so the server refuses it.
        legacyTable(legacyRow("20190401120000", 1, "Gym", "Gion, Higashiyama Ward, Kyoto", 35.0037, 135.7788),
            legacyRow("20190402120000", 2, "", "Arashiyama, Ukyo Ward, Kyoto", 35.0094, 135.6668))
        driver.startSignedIn()
        // The accepted row is still added, so one refusal does not stop the others.
        assertEquals("Gym", saved().last().name)
        // The table survives, but 213 shows only the refused row is left in it, identified by its
        // createDt.
        assertEquals(listOf("TBL_FAVORITE_DETAIL"), legacyTables())
        assertEquals(listOf("20190402120000"), legacyDb().use { db ->
            db.rawQuery("SELECT createDt FROM TBL_FAVORITE_DETAIL", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        })
    }

    @Test
    fun aFavouriteNeedsANonBlankName() {
        openList()
        row(1).performClick()
        driver.waitFor(FavoriteDetailsActivity::class.java)
        // An empty name disables the save button and shows the hint, so nothing can be sent.
        inputText(R.id.favoriteNameRow, "")
        val save = driver.top.findViewById<TextView>(R.id.setFavoriteBtn)
        assertFalse(save.isEnabled)
        assertEquals(View.VISIBLE, driver.top.findViewById<View>(R.id.favoriteNameHint).visibility)
        // A name of spaces enables saving but is refused on save. The dialog matches the
        // valid_message_flight resource, and its text starts with the valid_title_completionname
        // title.
        inputText(R.id.favoriteNameRow, "   ")
        driver.click(R.id.setFavoriteBtn)
        driver.waitDialog(str(R.string.valid_message_flight))
        assertTrue(driver.dialogText()!!.startsWith(str(R.string.valid_title_completionname)))
        driver.pressDialogButton(str(R.string.btn_close))
        // Closing the dialog leaves the details screen open, and the server still holds the old
        // name.
        assertTrue(driver.top is FavoriteDetailsActivity)
        assertEquals("Office", saved()[1].name)
    }

    @Test
    fun anEmptyListShowsNoRowsAndCannotBeEdited() {
        // The list is cleared on the server before the app loads it, so the first load returns
        // nothing.
        server.withState { server.favorites.of(1001).clear() }
        openList()
        // An extra second gives any late error dialog time to appear, so the null check in 241
        // means none was raised.
        driver.pump(1.0)
        assertNull(driver.dialogText())
        assertEquals(0, driver.top.findViewById<RecyclerView>(R.id.favoriteList).adapter!!.itemCount)
        assertFalse(driver.top.findViewById<TextView>(R.id.modeChangeButton).isEnabled)
    }

    // ---- the older app's database ----

    private fun legacyRow(createDt: String, listNum: Int, name: String, address: String, lat: Double, lon: Double) = ContentValues().apply {
        // The name goes into reserYMD, the address into hAddr, latitude into hPosY and longitude
        // into hPosX. Every other column gets a fixed value.
        put("createDt", createDt); put("listNum", listNum); put("hAddr", address); put("hPosY", lat); put("hPosX", lon)
        put("daisu", 1); put("tuke", ""); put("mAddr", ""); put("mPosY", 0.0); put("mPosX", 0.0); put("reserYMD", name)
        put("carType", ""); put("driType", "")
    }

    private fun legacyDb(): SQLiteDatabase {
        // The database file sits at the app's database path under DB_SMATAKU. Its parent folder is
        // created first so the open does not fail on a fresh test filesystem. Every caller closes
        // the returned database with use.
        val file = driver.app.getDatabasePath("DB_SMATAKU").also { it.parentFile!!.mkdirs() }
        return SQLiteDatabase.openOrCreateDatabase(file, null)
    }

    /** The older app's favourites table (FavoriteDao's columns) with [rows]. */
    private fun legacyTable(vararg rows: ContentValues) = legacyDb().use { db ->
        db.execSQL("CREATE TABLE TBL_FAVORITE_DETAIL (createDt TEXT, listNum INTEGER, hAddr TEXT, hPosY REAL, hPosX REAL, daisu INTEGER, " +
            "tuke TEXT, mAddr TEXT, mPosY REAL, mPosX REAL, reserYMD TEXT, carType TEXT, driType TEXT)")
        // Rows are inserted in argument order.
        rows.forEach { db.insert("TBL_FAVORITE_DETAIL", null, it) }
    }

    /**
     * android_metadata is excluded because Android adds it to databases it opens, so an empty list
     * means the favourites table itself is gone.
     */
    private fun legacyTables(): List<String> = legacyDb().use { db ->
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name <> 'android_metadata'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    }
}
