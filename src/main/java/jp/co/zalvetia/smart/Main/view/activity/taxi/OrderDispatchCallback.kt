/*
 * Wraps an InputOrderInfoActivity as a function value. When the order dispatch call finishes, it
 * hands the result to the activity's orderDispatchCallback unchanged.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

/**
 * Order result callback
 */
internal class OrderDispatchCallback(private val activity: InputOrderInfoActivity) : (ConnectionHelper.Companion.Result<OrderDispatchResult>) -> Unit {
	override fun invoke(it: ConnectionHelper.Companion.Result<OrderDispatchResult>) {
		activity.orderDispatchCallback(it)
	}
}
