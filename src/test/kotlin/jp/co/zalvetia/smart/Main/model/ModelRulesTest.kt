/*
 * Robolectric tests of two fixed rules: PaymentMethods.valueOf turns a numeric id into its
 * constant and throws for an unused id, and exactly one activity of the app's package answers MAIN
 * with the launcher category, the splash screen.
 */
package jp.co.zalvetia.smart.Main.model

import android.content.Intent
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun paymentMethodIsLookedUpByItsId() {
        assertEquals(PaymentMethods.OnlineTacpoSettlement, PaymentMethods.valueOf(4))
        assertEquals(PaymentMethods.InCarSettlement, PaymentMethods.valueOf(0))
        assertThrows(IllegalArgumentException::class.java) { PaymentMethods.valueOf(2) }
    }

    @Test
    fun launcherIsTheSplashScreen() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() also fails the test when no activity or several activities match the intent.
        assertEquals("jp.co.zalvetia.smart.Main.view.activity.menu.SplashActivity",
            app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name)
    }
}
