package jp.co.zalvetia.smart.Main

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import stubserver.LocalUrls

/**
 * Drives the app under Robolectric as a device would: the permissions granted, a device position set, the backend
 * stand-in running, and each activity the app starts brought up (its caller paused), each finished one taken down
 * with its result handed back to its caller.
 */
class AppDriver(val server: BackendServer = BackendServer(0).start()) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val screens = ArrayList<Pair<ActivityController<out Activity>, Intent>>()
    /** Intents for other apps (browser, dialler, settings), in the order the app sent them. */
    val externalIntents = ArrayList<Intent>()
    /** Called with each activity once it is up. */
    var onScreen: (Activity) -> Unit = {}

    init {
        LocalUrls.install(server.port)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS
        )
        setPosition(35.0116, 135.7681)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    fun setPosition(latitude: Double, longitude: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    val top: Activity get() = screens.last().first.get()
    val activities: List<Activity> get() = screens.map { it.first.get() }

    /** A returning user's device: the app key and tokens stored when [userId] signed in (a seeded user by default). */
    fun storeSession(userId: Int = 1001) {
        val session = server.signIn(userId)
        app.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).edit()
            .putString(PREFERENCES_CODE.APP_KEY.value, session.appKey)
            .putString(PREFERENCES_CODE.USER_TOKEN.value, session.userToken)
            .putString(PREFERENCES_CODE.REFRESH_TOKEN.value, session.refreshToken).commit()
    }

    /** A returning user started from the launcher, at the top page. */
    fun startSignedIn(userId: Int = 1001): ApTopPageActivity {
        storeSession(userId)
        launch()
        return waitFor(ApTopPageActivity::class.java, 30.0)
    }

    /** Starts the manifest's launcher activity. */
    fun launch(): Activity {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return top
    }

    fun start(intent: Intent) {
        screens.lastOrNull()?.first?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent)
        screens.add(controller to intent)
        controller.setup()
        onScreen(controller.get())
    }

    /** Runs the main looper (API calls answer on other threads) until [done] holds or [seconds] pass. */
    fun pump(seconds: Double = 10.0, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Pumps until an activity of [type] is on top. */
    fun <T : Activity> waitFor(type: Class<T>, seconds: Double = 15.0): T {
        check(pump(seconds) { screens.isNotEmpty() && type.isInstance(top) && !top.isFinishing }) {
            "no ${type.simpleName}; on top: ${screens.lastOrNull()?.first?.get()?.javaClass?.simpleName}, dialog: ${dialogText()}"
        }
        return type.cast(top)
    }

    private fun step() {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            val component = next.component
            val top = screens.lastOrNull()?.first
            if (component != null && component.packageName == app.packageName) {
                // A singleTop screen already on top gets the intent (onNewIntent) instead of a second instance.
                if (top != null && top.get().javaClass.name == component.className && isSingleTop(next)) top.newIntent(next) else start(next)
            } else externalIntents.add(next)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val finished = screens.filter { it.first.get().isFinishing }
        for (screen in finished) {
            val activity = screen.first.get()
            val index = screens.indexOf(screen)
            screens.remove(screen)
            takeDown(screen.first)
            val caller = screens.getOrNull(index - 1)?.first
            if (caller != null && index == screens.size) {
                shadowOf(caller.get()).receiveResult(screen.second, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                caller.restart().resume()
            }
        }
    }

    /** Pauses (unless a screen above paused it already: ActivityList counts the pauses), stops and destroys. */
    private fun takeDown(controller: ActivityController<out Activity>) {
        val activity = controller.get()
        if (activity !is LifecycleOwner || activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        controller.stop().destroy()
    }

    private fun isSingleTop(intent: Intent) = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
        app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP

    /** The open dialog's texts, or null. */
    fun dialogText(): String? {
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog == null || !dialog.isShowing) return null
        return texts(dialog.window!!.decorView).joinToString(" | ")
    }

    /** Presses the open dialog's button that shows [label]. */
    fun pressDialogButton(label: String) {
        val dialog = ShadowDialog.getLatestDialog()!!
        val button = find(dialog.window!!.decorView) { it is TextView && it.isShown && it.text.toString() == label }
        checkNotNull(button) { "no button $label in ${dialogText()}" }.performClick()
        pump(0.5)
    }

    /** Picks the item that shows [label] in the open dialog's list (a dialog built with setItems). */
    fun pressDialogItem(label: String) {
        val dialog = ShadowDialog.getLatestDialog()!!
        val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as android.app.AlertDialog).listView
        val index = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == label }
        checkNotNull(index) { "no item $label in ${dialogText()}" }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        pump(0.5)
    }

    fun stop() {
        for (screen in screens.reversed()) takeDown(screen.first)
        screens.clear()
        server.stop()
    }

    companion object {
        /** The texts a view tree shows, in order. */
        fun texts(root: View): List<String> {
            val out = ArrayList<String>()
            fun walk(view: View) {
                if (!view.isShown) return
                if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString().trim())
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
            return out
        }

        fun find(root: View, test: (View) -> Boolean): View? {
            if (test(root)) return root
            if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), test)?.let { return it }
            return null
        }
    }
}
