/*
 * A cancel-order result callback that ignores the result it is given and just returns Unit.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult

val CancelOrderManagerCallback = { result: ConnectionHelper2.Companion.Result<CancelOrderResult> ->
    Unit
}
