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
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import stubserver.LocalUrls
import java.time.Duration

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
            // Robolectric hands out the most recent start first: take the burst and go through it oldest first.
            val burst = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            if (burst.isEmpty()) break
            for (next in burst) {
                val component = next.component
                val top = screens.lastOrNull()?.first
                if (component != null && component.packageName == app.packageName) {
                    // A singleTop screen already on top gets the intent (onNewIntent) instead of a second instance.
                    if (top != null && top.get().javaClass.name == component.className && isSingleTop(next)) top.newIntent(next) else start(next)
                } else externalIntents.add(next)
                shadowOf(Looper.getMainLooper()).idle()
            }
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
        // A Button: the dialog's title may show the same words.
        val button = find(dialog.window!!.decorView) { it is Button && it.isShown && it.text.toString() == label }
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

    private val tappedAt = HashMap<View, Long>()

    /**
     * Taps [view]. The app's guard drops a second tap on a view within 3 s of the wall clock (it reads
     * System.currentTimeMillis, which the looper does not move), so a view tapped before first waits that out.
     * [settle] first runs the looper 4 s on, as a user's pause lets a screen's delayed work end (a tapped button comes
     * back on after half a second).
     */
    fun tap(view: View, settle: Boolean = false) {
        tappedAt[view]?.let { at -> pump(5.0) { System.currentTimeMillis() - at > 3100 } }
        if (settle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        check(view.isEnabled) { "${runCatching { app.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)} is disabled" }
        tappedAt[view] = System.currentTimeMillis()
        view.performClick()
        pump(0.3)
    }

    /** Taps view [id] of [root] (the top screen by default), as [tap] does. */
    fun click(id: Int, root: View = top.window.decorView, settle: Boolean = false) =
        tap(checkNotNull(root.findViewById<View>(id)) { "no view ${app.resources.getResourceEntryName(id)} on ${top.javaClass.simpleName}" }, settle)

    fun type(id: Int, text: String) = top.findViewById<EditText>(id).setText(text)

    /** Searches [word] in the map screen's search box (one hit moves the map there), then sets the map centre with the call button (zoom in, set). */
    fun searchAndSetCentre(word: String) {
        type(R.id.searchBox, word)
        click(R.id.searchButton)
        pump(5.0) { dialogText() == null }
        click(R.id.callButton)
        click(R.id.callButton)
    }

    fun waitDialog(part: String, seconds: Double = 20.0) =
        check(pump(seconds) { dialogText()?.contains(part) == true }) { "no dialog with \"$part\"; dialog: ${dialogText()}" }

    /** Waits for a screen of [type], then for its loading to end (no dialog) and [ready] to hold. */
    fun <T : Activity> waitReady(type: Class<T>, ready: () -> Boolean = { true }): T {
        val screen = waitFor(type, 20.0)
        check(pump(20.0) { dialogText() == null && ready() }) { "${type.simpleName} not ready; dialog: ${dialogText()}" }
        return screen
    }

    /** Picks entry [index] of the unit list (the pickers for people, luggage and the like). */
    fun pickList(index: Int) {
        val list = top.findViewById<ListView>(R.id.unitListView)
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        pump(0.3)
    }

    /** Row [index] of the list [listId], scrolled into view. */
    fun row(listId: Int, index: Int, root: View = top.window.decorView): View {
        val list = root.findViewById<RecyclerView>(listId)
        if (list.findViewHolderForAdapterPosition(index) == null) list.scrollToPosition(index)
        check(pump(5.0) { list.findViewHolderForAdapterPosition(index) != null }) { "no row $index of ${list.adapter?.itemCount}: ${texts(list)}" }
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    fun pickRow(listId: Int, index: Int, root: View = top.window.decorView) {
        row(listId, index, root).performClick()
        pump(0.3)
    }

    /** Sets a picker as a user's scroll does (its value-change listener hears of it). */
    fun turn(picker: NumberPicker, value: Int) {
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(picker, value, true)
    }

    // ---- the hire screens that golf pack, sightseeing and other hire share ----

    /** On the hire date screen: the start the picker offers (the first bookable day). */
    fun acceptOfferedStart() {
        click(R.id.orderTimeRow)
        waitFor(SelectHireReserveDatetimeActivity::class.java)
        click(R.id.acceptButton)
        waitFor(InputHireReserveDatetimeActivity::class.java)
    }

    /** On the hire date screen: [hours] of use, or the shortest the picker offers. */
    fun chooseUsage(hours: Int? = null) {
        click(R.id.orderEndTimeRow)
        waitFor(SelectHireReserveDatetimeActivity::class.java)
        if (hours != null) {
            turn(top.findViewById(R.id.hourPicker), hours)
            turn(top.findViewById(R.id.minutePicker), 0)
        }
        click(R.id.acceptButton)
        waitFor(InputHireReserveDatetimeActivity::class.java)
    }

    /** On the hire car screen: car type [carRow], [cars] cars, 2 passengers, then [more] choices; on to the next screen. */
    fun chooseCar(carRow: Int = 0, cars: Int = 1, more: () -> Unit = {}) {
        click(R.id.carSelect)
        waitFor(SelectCarTypeActivity::class.java)
        pickRow(R.id.carListView, carRow)
        waitFor(InputHireCarTypeActivity::class.java)
        if (cars > 1) {
            click(R.id.unitRow)
            waitFor(SelectNoOfUnitActivity::class.java)
            pickList(cars - 1)
            waitFor(InputHireCarTypeActivity::class.java)
        }
        click(R.id.peopleRow)
        waitFor(SelectNoOfPeopleActivity::class.java)
        pickList(1)
        waitFor(InputHireCarTypeActivity::class.java)
        more()
        click(R.id.acceptButton)
    }

    /**
     * Drags row [from] onto row [to] as the list's ItemTouchHelper reports a drag to the app: the move, then the release.
     * (Touch events make the helper scroll the list each frame, which the test's looper would run for ever.)
     * A screen that attaches a helper on each reload drags with the latest one.
     */
    fun dragRow(list: RecyclerView, from: Int, to: Int) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val moved = list.findViewHolderForAdapterPosition(from)!!
        callback.onMove(list, moved, list.findViewHolderForAdapterPosition(to)!!)
        callback.clearView(list, moved)
        pump(0.5)
    }

    fun stop() {
        // A call still in flight would answer into the next test: let the screen finish loading first.
        pump(5.0) { dialogText()?.startsWith("読み込み中") != true }
        for (screen in screens.reversed()) takeDown(screen.first)
        screens.clear()
        // The stand-in's port is JVM-wide: a call that opens its connection after the next test starts would reach that
        // test's stand-in with this test's tokens. Wait until no thread has been in the app's code for 300 ms.
        var quietSince = System.currentTimeMillis()
        val end = quietSince + 10_000
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            if (Thread.getAllStackTraces().any { (thread, stack) ->
                    thread != Thread.currentThread() && stack.any { it.className.startsWith("jp.co.zalvetia.smart.Main.") } }) {
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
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
