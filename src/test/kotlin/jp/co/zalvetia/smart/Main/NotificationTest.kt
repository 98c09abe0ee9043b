/*
 * Drives the signed-in app through AppDriver under Robolectric to check the notification flows:
 * the top page's unread badge, the notification list with its paging and mark-all-read, the detail
 * screen marking a notice read, the push service posting a system notification, and the top page's
 * opening notice and banner dialogs. Each test seeds server state through driver.server.withState,
 * starts the app and then calls driver.pump until a condition holds, so assertions follow
 * asynchronous loads rather than fixed delays. tearDown stops the driver after every test.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.controller.FcmNotificationService
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationTopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.NoticeSetting

/** Notifications, the top page's notice and banner, push messages. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val driver = AppDriver()
    /**
     * Read again on each access, so it always uses the current driver.app. backdateNoticeRecord
     * reads the top page's notice record from this preferences file and rewrites it.
     */
    private val prefs get() = driver.app.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
    /**
     * A Robolectric shadow of the system NotificationManager, used to see what the push service
     * posted and whether it was cleared.
     */
    private val tray get() = shadowOf(driver.app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = driver.stop()

    /** A user's tap: the screen settles first (see [AppDriver.tap]). */
    private fun tap(view: View) = driver.tap(view, settle = true)

    /**
     * Clicks the view with this id inside the window of on, which is the activity in front by
     * default, and lets the screen settle.
     */
    private fun tap(id: Int, on: Activity = driver.top) = driver.click(id, on.window.decorView, settle = true)

    private fun str(id: Int): String = driver.app.getString(id)

    /**
     * Returns the visibility of the new-notification icon. The tests expect VISIBLE while the user
     * has an unread notice and GONE once none remain.
     */
    private fun badge(top: ApTopPageActivity) = top.findViewById<View>(R.id.top_icon_new_notification_exists).visibility

    /**
     * Must be called with the top page in front, because tap looks up the button's id on
     * driver.top.
     */
    private fun openList(): NotificationTopActivity {
        tap(R.id.top_button_notifications)
        return driver.waitFor(NotificationTopActivity::class.java)
    }

    /** The titles the list shows, once it shows [count] rows. */
    private fun rows(list: NotificationTopActivity, count: Int): List<String> {
        val view = list.findViewById<RecyclerView>(R.id.notificationList)
        // Waits up to 15 seconds until both the adapter count and the laid-out children equal
        // count. Checking childCount as well makes getChildAt below return a row for every index.
        // If the wait times out, the message shows the actual count.
        assertTrue("rows: ${view.adapter?.itemCount}", driver.pump(15.0) { view.adapter?.itemCount == count && view.childCount == count })
        return (0 until count).map { view.getChildAt(it).findViewById<TextView>(R.id.notificationTitle).text.toString() }
    }

    /**
     * Lists the titles of the notices the server still holds as unread for userId. The default
     * 1001 is the user that startSignedIn signs in when given no argument, as the seeded notices
     * show.
     */
    private fun unread(userId: Int = 1001) =
        driver.server.withState { s -> s.notices.notices.filter { it.userId == userId && !it.read }.map { it.title } }

    // ---- the notification list and detail ----

    @Test
    fun aNotificationIsListedAndItsDetailMarksItRead() {
        // The server already holds two seeded notices, so this one makes three rows, with the
        // newest first.
        driver.server.withState { it.notices.post(1001, "Car arriving", "Your car is two minutes away.") }
        val top = driver.startSignedIn()
        assertTrue(driver.pump(10.0) { badge(top) == View.VISIBLE })

        val list = openList()
        assertEquals(listOf("Car arriving", "Spring campaign", "Welcome"), rows(list, 3))
        tap(list.findViewById<RecyclerView>(R.id.notificationList).getChildAt(0))
        val detail = driver.waitFor(NotificationDetailActivity::class.java)
        assertEquals("Your car is two minutes away.", detail.findViewById<TextView>(R.id.notificationMessage).text.toString())
        // The seeded notices are already read, so opening this single detail leaves no unread
        // notice on the server.
        assertTrue(driver.pump(10.0) { unread().isEmpty() })

        detail.onBackPressed()
        driver.waitFor(NotificationTopActivity::class.java)
        list.onBackPressed()
        driver.waitFor(ApTopPageActivity::class.java)
        // The badge is checked after returning to the top page, where it must be hidden now that
        // nothing is unread.
        assertTrue(driver.pump(10.0) { badge(top) == View.GONE })
    }

    @Test
    fun markAllReadMarksEveryNotificationReadAndClearsTheBadge() {
        // Two new unread notices plus the two seeded ones make the 4 rows waited for below.
        driver.server.withState { s -> listOf("Fare revision", "New car types").forEach { s.notices.post(1001, it, "$it: details.") } }
        val top = driver.startSignedIn()
        val list = openList()
        rows(list, 4)
        val markAll = list.findViewById<View>(R.id.setReadedAllButton)
        // The button is enabled only once the list has loaded with unread rows. The empty-list
        // test shows it stays disabled when there are none.
        assertTrue(driver.pump(5.0) { markAll.isEnabled })
        tap(markAll)
        // Mark-all first opens a confirmation dialog, which the test accepts with the btn_all_open
        // button.
        driver.waitDialog(str(R.string.common_dialog_title_setnotificationasreadconfirm))
        driver.pressDialogButton(str(R.string.btn_all_open))
        assertTrue(driver.pump(10.0) { unread().isEmpty() })
        // The list is loaded again: no unread marks, and the button is off.
        assertTrue(driver.pump(10.0) { !markAll.isEnabled })
        val shown = list.findViewById<RecyclerView>(R.id.notificationList)
        // noticeIcon is a row's unread mark. It must be gone on every row laid out after the
        // reload.
        assertTrue((0 until shown.childCount).all { shown.getChildAt(it).findViewById<View>(R.id.noticeIcon).visibility == View.GONE })

        list.onBackPressed()
        driver.waitFor(ApTopPageActivity::class.java)
        assertTrue(driver.pump(10.0) { badge(top) == View.GONE })
    }

    @Test
    fun theListShowsAPageAtATimeAndMoreLoadsTheRest() {
        // 25 in all: the two seeded and 23 new ones, newest first.
        driver.server.withState { s -> (1..23).forEach { s.notices.post(1001, "Notice $it", "Notice $it.") } }
        driver.startSignedIn()
        val list = openList()
        // The more button stays visible while further pages remain and goes away once the last
        // page is loaded.
        val more = list.findViewById<View>(R.id.getMoreButton)
        // A full page of 20: 19 shown, the 20th kept for the next page.
        assertEquals((23 downTo 5).map { "Notice $it" }, rows(list, 19))
        assertEquals(View.VISIBLE, more.visibility)
        tap(more)
        // The second page appends Notice 4 down to Notice 1 and the two seeded notices: 19 + 6 =
        // 25 rows.
        assertEquals((23 downTo 1).map { "Notice $it" } + listOf("Spring campaign", "Welcome"), rows(list, 25))
        assertEquals(View.GONE, more.visibility)
    }

    @Test
    fun withNoNotificationsTheListIsEmptyAndNothingIsMarkedUnread() {
        // A freshly added user has no notices, unlike 1001 with its seeded ones.
        val user = driver.server.addUser("07055556666", "タナカ ジロウ")
        val top = driver.startSignedIn(user.userId)
        // A bare pump with no condition gives the badge time to be set, so the GONE check below is
        // not made too early.
        driver.pump(3.0)
        assertEquals(View.GONE, badge(top))
        val list = openList()
        assertTrue(driver.pump(10.0) { list.findViewById<RecyclerView>(R.id.notificationList).adapter?.itemCount == 0 })
        assertFalse(list.findViewById<View>(R.id.setReadedAllButton).isEnabled)
        assertEquals(View.GONE, list.findViewById<View>(R.id.getMoreButton).visibility)
        // The empty list brings up no dialog.
        assertNull(driver.dialogText())
    }

    // ---- push messages ----

    @Test
    fun aPushMessagePostsASystemNotificationWhoseTapOpensItsDetail() {
        val top = driver.startSignedIn()
        assertTrue(driver.pump(10.0) { badge(top) == View.GONE })
        // The notice is posted after sign-in, so the badge starts GONE and only the push handling
        // can reveal it.
        val notice = driver.server.withState { it.notices.post(1001, "Your car has arrived", "The car is at the pickup point.") }

        val service = Robolectric.buildService(FcmNotificationService::class.java).create().get()
        // The message carries an empty Bundle. The title and text checked below therefore come
        // from the notice posted on the server.
        service.onMessageReceived(RemoteMessage(Bundle()))
        assertTrue(driver.pump(15.0) { tray.allNotifications.size == 1 })
        val posted = tray.allNotifications.single()
        assertEquals("Your car has arrived", shadowOf(posted).contentTitle.toString())
        assertEquals("The car is at the pickup point.", shadowOf(posted).contentText.toString())
        // Every push the server recorded must be marked executed once the service has handled the
        // message.
        assertTrue(driver.server.withState { s -> s.notices.pushes.all { it.executed } })
        driver.pump(1.0)
        // The app is in front on the top page: the service brings the top page up again, which shows the badge.
        assertTrue(driver.pump(10.0) { badge(top) == View.VISIBLE })
        // Only the same top instance is listed, so bringing the top page forward did not stack a
        // second one.
        assertEquals(listOf(top), driver.activities)

        // Sending the content intent acts like the user tapping the system notification.
        posted.contentIntent.send()
        val detail = driver.waitFor(NotificationDetailActivity::class.java)
        assertEquals(notice.detail, detail.findViewById<TextView>(R.id.notificationMessage).text.toString())
        assertTrue(driver.pump(10.0) { unread().isEmpty() })
        // It was the last unread one: the tray is cleared.
        assertTrue(driver.pump(5.0) { tray.allNotifications.isEmpty() })

        // The next message finds nothing new: no notification.
        service.onMessageReceived(RemoteMessage(Bundle()))
        // A fixed pump with no condition gives the service time to post, before checking that
        // nothing appeared.
        driver.pump(3.0)
        assertTrue(tray.allNotifications.isEmpty())
    }

    // ---- the top page's opening notice and banner ----

    private fun setting(kind: String, id: Int = 1, change: NoticeSetting.() -> Unit) =
        driver.server.withState { s -> s.notices.setting(kind, id)!!.change() }

    @Test
    fun theOpeningNoticeThenTheBannerShowOnTheTopPage() {
        // Both are enabled: the notice dialog comes first and the banner follows after OK.
        setting("notice") { enabled = true }
        setting("banner") { enabled = true }
        driver.startSignedIn()
        driver.waitDialog("Cars may be late around the station this week.")
        assertTrue(driver.dialogText()!!.contains("Service notice"))
        driver.pressDialogButton(str(R.string.OK))

        driver.waitDialog("Golf pack")
        val banner = ShadowDialog.getLatestDialog()
        // The banner's image must be a decoded bitmap of 480 by 160.
        val image = (banner.findViewById<ImageView>(R.id.image).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        assertEquals(480 to 160, image.width to image.height)
        tap(banner.findViewById<View>(R.id.optionBtn))
        // Tapping the option button starts an external view intent carrying the banner's link,
        // which driver.externalIntents records.
        assertEquals("https://www.company.example/golf/", driver.externalIntents.last().data.toString())
    }

    @Test
    fun theNoticesFrequencyDecidesWhetherItShowsAgain() {
        // Each start from the launcher goes through the notice step to the banner (shown every time).
        fun start(): Boolean {
            // driver.storeSession() runs before the first start(), so every launch can reach the
            // top page.
            driver.launch()
            driver.waitFor(ApTopPageActivity::class.java, 30.0)
            // Waits for either dialog. When the notice is due it comes first, so its presence
            // decides the return value.
            assertTrue(driver.pump(20.0) { driver.dialogText()?.let { "Service notice" in it || "Golf pack" in it } == true })
            val notice = "Service notice" in driver.dialogText()!!
            if (notice) {
                driver.pressDialogButton(str(R.string.OK))
                driver.waitDialog("Golf pack")
            }
            // The banner is closed so that the next launch starts with no dialog open.
            tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.mini_close))
            return notice
        }
        driver.storeSession()
        setting("banner") { enabled = true }
        // With frequencyType 1 the notice shows on every start, as the two true results below
        // show.
        setting("notice") { enabled = true; frequencyType = 1 }
        assertTrue(start())
        assertTrue(start())

        // Once a day: not again today; again once the record is from another day.
        setting("notice") { frequencyType = 2 }
        assertFalse(start())
        // Moves the record to another day, so the once-a-day notice is due again on the next
        // start.
        backdateNoticeRecord()
        assertTrue(start())
        assertFalse(start())

        // Once: a notice already shown once never shows again.
        setting("notice") { frequencyType = 3 }
        // Under frequencyType 3 even a record from another day does not bring the notice back.
        backdateNoticeRecord()
        assertFalse(start())
    }

    /** Moves the top page's record of when the notice was shown back by two days. */
    private fun backdateNoticeRecord() {
        val key = PREFERENCES_CODE.NOTIFICATION_SETTINGS.value
        // The stored value is JSON whose settings.value array holds times in milliseconds. The !!
        // fails the test if no record has been saved yet.
        val json = com.fasterxml.jackson.databind.ObjectMapper().readTree(prefs.getString(key, null)!!) as com.fasterxml.jackson.databind.node.ObjectNode
        val values = json.path("settings").path("value") as com.fasterxml.jackson.databind.node.ArrayNode
        // Each entry moves back 2 × 24 × 3600 × 1000 = 172,800,000 ms.
        for (i in 0 until values.size()) values.set(i, values[i].asLong() - 2 * 24 * 3600 * 1000L)
        // commit writes synchronously, so the next launch reads the backdated record.
        prefs.edit().putString(key, json.toString()).commit()
    }
}
