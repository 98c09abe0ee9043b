/*
 * A no-argument action that updates the payment method UI on the activity's UI thread. It closes
 * the progress dialog, shows the payment method arrow, makes the payment method row clickable, and
 * then shows the order.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import jp.co.zalvetia.smart.Main.controller.common.Utils

internal class PaymentMethodUiAction(
    private val activity: InputOrderInfoActivity,
    private val paymentMethodArrow: ImageView,
    private val paymentMethodRow: LinearLayout
) : () -> Unit {
    override fun invoke() {
        // runOnUiThread lets invoke be called from any thread, because the view changes below must
        // run on the UI thread.
        activity.runOnUiThread {
            Utils.dismissProgress()
            paymentMethodArrow.visibility = View.VISIBLE
            activity.setPaymentMethodOnClickListener(paymentMethodRow)

            activity.showOrder()
        }
    }
}
