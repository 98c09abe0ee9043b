// The start's host: Robolectric stands in for the Android device. It starts the backend stand-in, launches the
// manifest's launcher activity with the permissions granted and a device position set, pumps the main looper, and
// prints each screen that comes up (its activity class and the texts it shows) and each dialog.
package apphost

import android.app.Activity
import jp.co.zalvetia.smart.Main.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val driver = AppDriver()
        var shown: Activity? = null
        var lastDialog: String? = null
        fun printScreen(activity: Activity) {
            println("== screen: ${activity.javaClass.name}")
            AppDriver.texts(activity.window.decorView).forEach { println("   $it") }
        }
        driver.launch()
        driver.pump(System.getenv("HOST_SECONDS")?.toDouble() ?: 30.0) {
            val top = driver.top
            if (top !== shown) {
                shown?.let { printScreen(it) }
                shown = top
            }
            val dialog = driver.dialogText()
            if (dialog != null && dialog != lastDialog) println("== dialog: $dialog")
            lastDialog = dialog
            false
        }
        printScreen(driver.top)
        driver.stop()
    }
}
