/*
 * Launches the app cold under Robolectric through AppDriver and checks which screen or dialog each
 * kind of start reaches. Each test also checks what the start leaves in the "MKtaxi" shared
 * preferences and in the server's state. Each test first seeds preferences or changes the server,
 * then calls launch, then pumps the looper until a screen or dialog appears. tearDown stops the
 * driver after every test, so no activity or server state carries into the next test.
 */
package jp.co.zalvetia.smart.Main

import android.content.Context
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SplashActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.StartUsingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, from the launcher, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val driver = AppDriver()
    /**
     * This is a getter, not a stored field, so each read fetches the preferences again from the
     * application the driver currently holds.
     */
    private val prefs get() = driver.app.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

    @After
    fun tearDown() = driver.stop()

    @Test
    fun newUserReachesTheFirstRunScreen() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java)
        // A fresh install gets both an app key and an access token during the start, before any
        // sign-in.
        assertNotNull(prefs.getString(PREFERENCES_CODE.APP_KEY.value, null))
        assertNotNull(prefs.getString(PREFERENCES_CODE.ACCESS_TOKEN.value, null))
    }

    @Test
    fun returningUserReachesTheTopPage() {
        driver.startSignedIn()
        assertTrue(prefs.getString(PREFERENCES_CODE.MASTER.value, "")!!.contains("260001"))
        assertTrue(prefs.getString(PREFERENCES_CODE.USER_DATA.value, "")!!.contains("taro@example.com"))
        assertNotNull(prefs.getString(PREFERENCES_CODE.LAST_UPDATE.value, null))
        // The server's devices are keyed by the app key the app stored. getValue throws
        // NoSuchElementException if the device registered under a different key.
        val device = driver.server.withState { s -> s.devices.getValue(prefs.getString(PREFERENCES_CODE.APP_KEY.value, "")!!) }
        assertEquals("4.1.6", device.appVersion)
        assertEquals(35.0116, device.lat!!, 0.0001)
    }

    @Test
    fun anExpiredUserTokenIsRefreshedAndTheStartGoesOn() {
        // storeSession writes a signed-in session into preferences without launching. The user
        // token read right after it is the one that is about to be expired.
        driver.storeSession()
        val expired = prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, null)
        // Expiring user 1001's tokens before launch forces the start to refresh the user token
        // before it can reach the top page.
        driver.server.expireTokens(1001)
        driver.launch()
        driver.waitFor(ApTopPageActivity::class.java, 30.0)
        assertNotEquals(expired, prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, null))
    }

    @Test
    fun theServerDownShowsTheRetryDialog() {
        driver.server.stop()
        driver.launch()
        // With the server stopped, the start cannot complete. The retry dialog must show while the
        // splash screen stays on top, as the next assertion checks.
        assertTrue(driver.pump(20.0) { driver.dialogText()?.contains("Retry") == true })
        assertTrue(driver.top is SplashActivity)
    }

    @Test
    fun aRequiredVersionAboveTheAppsShowsTheUpdateDialog() {
        driver.storeSession()
        driver.server.requiredMinAppVersion = "4.2"
        driver.launch()
        // Play's update service is not on the host: the app's own fallback sends the user to the store listing.
        assertTrue(driver.pump(20.0) { driver.dialogText()?.contains("A new version is available") == true })
        driver.pressDialogButton(driver.app.getString(R.string.btn_reload))
        assertTrue(driver.externalIntents.last().data.toString().startsWith("https://play.google.com/store/apps/details"))
        // After sending the user to the store listing, the app closes all of its activities within
        // 2 s.
        assertTrue(driver.pump(2.0) { driver.activities.isEmpty() })
    }
}
