/*
 * Sends an order-dispatch request with a bearer header built from the stored user token, then
 * routes the reply. A timeout result goes straight to the callback. Otherwise the HTTP code is
 * read from ConnectionHelper. A 401 makes StartManager run USER_TOKEN_REFLESH with backProcess,
 * and the callback is not called for that reply. Any other code is passed on to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.OrderDispatch
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

class OrderDispatchBusinessLogic(val manager: StartManager, private var request: OrderDispatchRequest) {

    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: Constans.PROCESS_NAME?,
              backProcess: Constans.PROCESS_NAME?,
              callback: (Result<OrderDispatchResult>) -> Unit) {

        LogUtils().d()

        var dispatch = OrderDispatch(context) {
            if (it.status == Result.Status.TIMEOUT) {

                callback(it)
            } else {

                // The code is read from ConnectionHelper's companion, not from the result. It is
                // whatever that shared field holds when this handler runs.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                if (responseCode == 401) {

                    // ユーザートークン更新処理を起動
                    LogUtils().d("HTTPエラー: $responseCode")

                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                } else {

                    // 各Viewによる処理
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    callback(it)

                }
            }
        }

        // The header is the BEARER prefix plus the value stored under USER_TOKEN. An empty default
        // is used when the key is absent.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        dispatch.start(request, token)
    }
}
