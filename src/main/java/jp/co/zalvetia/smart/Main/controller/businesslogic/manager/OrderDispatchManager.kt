/*
 * Sends the dispatch request and, when the user token must be refreshed first, obtains a new token
 * and then sends the same request again. The start method begins with the dispatch step, and
 * startProcess chooses between the dispatch step and the refresh step by process name. Each
 * startProcess call builds its own business logic object around the stored request, with this
 * manager passed to it. Results, including refresh failures and timeouts, reach the caller only
 * through the constructor's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.OrderDispatchBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 配車APIManagerファイル
 *
 * @property request 配車リクエスト情報
 * @property context コンテキスト
 * @property preferences SharedPreferences
 * @property callback 処理結果コールバック
 */
class OrderDispatchManager(val context: Context,
                           val preferences: SharedPreferences,
                           val request: OrderDispatchRequest,
                           val callback:(ConnectionHelper.Companion.Result<OrderDispatchResult>) -> Unit)
                           : StartManager {

    /**
     * 処理開始メソッド
     *
     * 配車APIの開始
     */
    fun start(){
        // This is the usual entry point. It begins with the dispatch step and has no previous
        // process, so backProcess is null.
        this.startProcess(Constans.PROCESS_NAME.ORDER_DISPATCH, null)
    }

    /**
     * 処理開始メソッド
     *
     * 配車APIの呼び分け処理
     *
     * @param processName ビジネスロジックの処理名
     * @param backProcess 処理前のビジネスロジックの処理名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")

        val manager = this
        // Shared by both branches, so the dispatch sent after a token refresh uses the same
        // request object and the same callback as a direct one.
        val businessLogic = OrderDispatchBusinessLogic(manager,request)

        when(processName){
            Constans.PROCESS_NAME.ORDER_DISPATCH ->{
                // 配車API開始
                LogUtils().d("PROCESS_NAME.ORDER_DISPATCH")
                // Passes the fixed ORDER_DISPATCH name and null instead of the incoming arguments,
                // so this call is identical to the call made after a successful refresh.
                businessLogic.start(context, preferences, Constans.PROCESS_NAME.ORDER_DISPATCH, null, callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH ->{
                // ユーザートークンリフレッシュAPI
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val requestRefreshToken = RefreshTokenRequest()
                requestRefreshToken.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                requestRefreshToken.client_id = context.getString(R.string.client_id)
                // When no refresh token has been saved, the request carries the default value
                // passed to getString here.
                requestRefreshToken.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val getRefreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, requestRefreshToken)
                // Only the result status decides what happens next. The refresh payload itself is
                // not read in this callback.
                getRefreshTokenBusinessLogic.start(context){result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 配車APIの呼び出し
                            businessLogic.start(context, preferences, Constans.PROCESS_NAME.ORDER_DISPATCH, null, callback)
                        }
                        // Neither failure branch retries. The caller receives a result with a null
                        // payload, just as if the dispatch itself had failed or timed out.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // リフレッシュトークンの取得に失敗した場合は取引をキャンセルする
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // トークン取得にタイムアウトした場合は取引をキャンセルする
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }

            else -> {
                Log.e(javaClass.simpleName , "Not NextProcess")
                // An unknown process name is logged and then raises an exception in the caller of
                // startProcess. The callback is not called on this path.
                throw NullPointerException()
            }
        }


    }
}
