/*
 * Robolectric tests drive the app through AppDriver from the drawer and the top page to the about
 * screens, the company pages, the call centre list and the in-app web views. They check list rows,
 * dialog text, the URL each WebView loaded and the intents the app sent outside itself. Private
 * helpers wrap the driver. Taps let the screen settle, row taps wait out the list's tap guard in
 * real time, shown pairs a web screen's title with its loaded URL, and page fetches that URL to
 * prove it is served. Each test starts its own session, and tearDown stops the driver afterwards.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportActivity
import jp.co.zalvetia.smart.Main.view.activity.common.WebViewActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.StartUsingActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.WebView
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutCompany.AboutCompanyActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutThisApplication.AboutThisApplicationActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.callServiceCenter.CallServiceCenterActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** About this app, about the company, the call centre, web pages and links. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own driver and its own
     * lastRowTap.
     */
    private val driver = AppDriver()

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = driver.stop()

    /** A user's tap: the screen settles first (see [AppDriver.tap]). */
    private fun tap(view: View) = driver.tap(view, settle = true)

    /**
     * Clicks the view with [id] found under the decor view of [on] (by default the top activity),
     * then lets the screen settle.
     */
    private fun tap(id: Int, on: Activity = driver.top) = driver.click(id, on.window.decorView, settle = true)

    /**
     * Reads strings from the app's resources, so expectations follow the resources rather than
     * copied literals.
     */
    private fun str(id: Int): String = driver.app.getString(id)

    /**
     * Opens the drawer with menuButton and taps [item] only after that first tap has settled.
     */
    private fun fromDrawer(item: Int) {
        tap(R.id.menuButton)
        tap(item)
    }

    /**
     * Host time of the last row tap, in ms. It starts at 0, so the first tapRow computes a
     * negative wait, clamps it to 0 and pumps nothing.
     */
    private var lastRowTap = 0L

    /** A list's row; its guard (3 s between taps of one list) reads the host's clock, so real time passes between taps. */
    private fun tapRow(list: ListView, position: Int) {
        // Worked example: a tap at t followed by a call at t+1000 waits t+3100−(t+1000) = 2100 ms,
        // pumped as 2.1 s. After 3.1 s or more the value clamps to 0. The extra 100 ms keeps each
        // tap just past the 3 s guard.
        driver.pump((lastRowTap + 3100 - System.currentTimeMillis()).coerceAtLeast(0) / 1000.0)
        shadowOf(list).performItemClick(position)
        // Stamped after the click, so the next wait counts from this tap.
        lastRowTap = System.currentTimeMillis()
        // Gives the click 0.3 s to take effect before the caller looks for its dialog or screen.
        driver.pump(0.3)
    }

    /**
     * Each adapter item's toString, in row order, so a whole list can be compared with one
     * assertEquals.
     */
    private fun rowTexts(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /** The web screen's title and the address its WebView loaded. */
    private fun shown(screen: Activity) =
        screen.findViewById<TextView>(R.id.textItem).text.toString() to
            shadowOf(screen.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl

    /** The page the stand-in serves at [url] (the app's BASE_URL reaches it). */
    private fun page(url: String) = URL(url).readText()

    /** The addresses the app handed to the browser (other intents, e.g. the permission requests, left out). */
    private fun browsed() = driver.externalIntents.filter { it.action == Intent.ACTION_VIEW }.map { it.data.toString() }

    /**
     * Finishes [screen] and waits until [to] is back on top, so the next row tap reaches the list.
     */
    private fun back(screen: Activity, to: Class<out Activity>) {
        screen.finish()
        driver.waitFor(to)
    }

    /**
     * Rows are checked in order. Row 0 opens a version dialog, rows 1 and 3 open the WebView
     * screen, and row 4 opens the Play services licence menu.
     */
    @Test
    fun aboutThisAppShowsTheVersionItsPagesAndTheOssLicences() {
        driver.startSignedIn()
        fromDrawer(R.id.nav_app_info)
        val about = driver.waitFor(AboutThisApplicationActivity::class.java)
        val list = about.findViewById<ListView>(R.id.Applicationthis)
        assertEquals(listOf("Version", "Terms of service", "Privacy policy", "Group website", "Open source licences"), rowTexts(list))

        tapRow(list, 0)
        // The dialog must begin with the version title, " | ", the app name, a newline and "
        // version 4.1.6"; startsWith leaves anything after that unchecked.
        assertTrue(driver.dialogText()!!.startsWith(str(R.string.common_dialog_title_versioninfo) + " | " + str(R.string.app_name) + "\n version 4.1.6"))
        driver.pressDialogButton(str(R.string.btn_close))

        // A page of the app's own site: BASE_URL and the path; the stand-in serves it.
        tapRow(list, 1)
        val terms = driver.waitFor(WebView::class.java)
        // The title is the row's label, and the URL is BASE_URL followed by the terms path.
        assertEquals("Terms of service" to str(R.string.BASE_URL) + "Pages/Terms/terms.html", shown(terms))
        // Fetching the loaded URL from the test proves that a page with that heading is served
        // there.
        assertTrue(page(shown(terms).second).contains("Terms of service"))
        back(terms, AboutThisApplicationActivity::class.java)

        // An outside page: its full address.
        tapRow(list, 3)
        val site = driver.waitFor(WebView::class.java)
        // An outside page is loaded by its full address, not under BASE_URL.
        assertEquals("Group website" to "https://www.group-site.example/", shown(site))
        back(site, AboutThisApplicationActivity::class.java)

        tapRow(list, 4)
        // Reaching the licence menu is itself the check for the last row.
        driver.waitFor(OssLicensesMenuActivity::class.java)
    }

    /**
     * The company list shows three rows in order, and row 1 opens that company's page with its
     * name as the title.
     */
    @Test
    fun aboutTheCompanyOpensTheChosenCompanysPage() {
        driver.startSignedIn()
        fromDrawer(R.id.nav_company_info)
        val about = driver.waitFor(AboutCompanyActivity::class.java)
        val list = about.findViewById<ListView>(R.id.CompanyName)
        assertEquals(listOf("Kyoto Taxi", "Osaka Taxi", "Tokyo Taxi"), rowTexts(list))
        tapRow(list, 1)
        assertEquals("Osaka Taxi" to "https://www.group-site.example/osaka/", shown(driver.waitFor(WebView::class.java)))
    }

    @Test
    fun theCallCentreCallsTheChosenCompanysNumber() {
        driver.startSignedIn()
        fromDrawer(R.id.nav_call_service_center)
        val centre = driver.waitFor(CallServiceCenterActivity::class.java)
        val list = centre.findViewById<RecyclerView>(R.id.CompanyList)
        // Pumps for up to 5 s until the RecyclerView has laid out three rows; pump returns whether
        // that condition held.
        assertTrue(driver.pump(5.0) { list.childCount == 3 })
        // Child 2 is the third row, whose dialog must name the company and its number.
        tap(list.getChildAt(2).findViewById<View>(R.id.textRow))
        assertTrue(driver.dialogText()!!.contains("Tokyo Taxi"))
        assertTrue(driver.dialogText()!!.contains("0312345678"))
        driver.pressDialogButton(str(R.string.btn_tell))
        // The dialog's call button must send ACTION_CALL with a tel: URI of the shown number as
        // the app's last outside intent.
        val call = driver.externalIntents.last()
        assertEquals(Intent.ACTION_CALL to "tel:0312345678", call.action to call.data.toString())
    }

    @Test
    fun theInfoPageAndTheManualOpenInTheWebView() {
        driver.startSignedIn()
        fromDrawer(R.id.nav_notice)
        val info = driver.waitFor(WebView::class.java)
        // The info page is an absolute address, while the manual below lives under BASE_URL.
        assertEquals(str(R.string.information) to "https://www.company.example/smartphone/info.html", shown(info))
        // Returns to the top page before the drawer is opened again.
        back(info, ApTopPageActivity::class.java)

        fromDrawer(R.id.nav_manual)
        val manual = driver.waitFor(WebView::class.java)
        assertEquals(str(R.string.header_title_manual) to str(R.string.BASE_URL) + "Pages/Manual/help.html", shown(manual))
        assertTrue(page(shown(manual).second).contains("Help"))
    }

    /**
     * The airport screen's guide button opens WebViewActivity on the guide under the server's base
     * URL, and the modal close button returns to SelectAirportActivity.
     */
    @Test
    fun aServiceGuidePageOpensInTheAppsWebScreen() {
        driver.startSignedIn()
        tap(R.id.top_button_airport_transfer)
        val airport = driver.waitFor(SelectAirportActivity::class.java)
        // Lets the airport screen run for 2 s before instructionBtn is tapped.
        driver.pump(2.0)
        tap(R.id.instructionBtn, airport)
        val web = driver.waitFor(WebViewActivity::class.java)
        val url = shadowOf(web.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl
        assertEquals(driver.server.baseUrl + "Pages/Guide/airport.html", url)
        assertTrue(page(url).contains("Airport transfer"))
        tap(R.id.modal_close_button, web)
        driver.waitFor(SelectAirportActivity::class.java)
    }

    /**
     * A first launch with no session shows StartUsingActivity; its web reservation button is the
     * first browser intent.
     */
    @Test
    fun rentACarWebReservationAndSocialLinksOpenTheBrowser() {
        driver.launch()
        val start = driver.waitFor(StartUsingActivity::class.java)
        tap(R.id.btnWebReservation, start)

        // After storeSession, the second launch must reach ApTopPageActivity within 30 s.
        driver.storeSession()
        driver.launch()
        val top = driver.waitFor(ApTopPageActivity::class.java, 30.0)
        // Each row is tapped in list order, so browsed must match that order.
        for (row in listOf(R.id.top_button_rentacar, R.id.top_row_twitter, R.id.instagramRow, R.id.facebookRow, R.id.youtubeRow, R.id.mediaRow)) {
            tap(row, top)
        }
        // The web reservation URL from the first launch comes first, then one URL per row tapped;
        // browsed keeps only ACTION_VIEW intents.
        assertEquals(listOf(str(R.string.url_web_reservation), str(R.string.rentacar_url), "https://twitter.com/example_corp", "https://www.instagram.com/example_corp/",
            "https://www.facebook.com/example_corp/", "https://www.youtube.com/c/example_corp", "https://media.company.example/"),
            browsed())
    }

    /**
     * Calls the WebView client's shouldOverrideUrlLoading directly: false keeps a URL in the web
     * view, and true hands it to the browser.
     */
    @Test
    fun aLinkToAnotherSiteLeavesTheWebViewForTheBrowser() {
        driver.startSignedIn()
        fromDrawer(R.id.nav_manual)
        val screen = driver.waitFor(WebView::class.java)
        val webView = screen.findViewById<android.webkit.WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        // Asks the client as the WebView would for a main-frame GET started by a gesture.
        fun follows(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

        // The app's own site and the group sites stay in the web view.
        assertFalse(follows(str(R.string.BASE_URL) + "Pages/Terms/terms.html"))
        assertFalse(follows("https://www.group-site.example/company/"))
        assertFalse(follows("https://www.regional-site.example/"))
        // None of the three kept URLs produced a browser intent.
        assertTrue(browsed().isEmpty())
        // Another site, the regional site over http, and a PDF go to the browser.
        // (each handed on before the next: the driver takes up intents sent at once in reverse order)
        for (url in listOf("https://other.example/page.html", "http://www.regional-site.example/", str(R.string.BASE_URL) + "Pages/fares.pdf")) {
            assertTrue(url, follows(url))
            // Waits 0.2 s after each URL so its intent is taken up before the next one, which
            // keeps browsed in sending order.
            driver.pump(0.2)
        }
        assertEquals(listOf("https://other.example/page.html", "http://www.regional-site.example/", str(R.string.BASE_URL) + "Pages/fares.pdf"),
            browsed())
    }

    /**
     * A minimal WebResourceRequest for [url]: main frame, not a redirect, with a gesture, GET, and
     * no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
