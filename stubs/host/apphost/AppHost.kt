// The start's host: Robolectric stands in for the Android device. It starts the backend stand-in, launches the
// manifest's launcher activity with the permissions granted and a device position set, pumps the main looper, and
// prints each screen that comes up (its activity class and the texts it shows) and each dialog.
package apphost

import jp.co.zalvetia.smart.Main.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val seconds = System.getProperty("host.seconds", "30").toDouble()
        val driver = AppDriver()
        var lastDialog: String? = null
        driver.onScreen = { activity -> println("== screen: ${activity.javaClass.name}") }
        driver.launch()
        driver.pump(seconds) {
            val dialog = driver.dialogText()
            if (dialog != null && dialog != lastDialog) println("== dialog: $dialog")
            lastDialog = dialog
            false
        }
        println("== on top: ${driver.top.javaClass.name}")
        println(AppDriver.texts(driver.top.window.decorView).joinToString("\n") { "   $it" })
        driver.stop()
    }
}
