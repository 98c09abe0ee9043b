/*
 * Runs the hire-availability check for the stored request and, when asked to refresh the user
 * token first, refreshes it and then runs the same check. Callers drive it through startProcess
 * with a process name, and each call builds a new business logic object around the request, with
 * this manager passed to it. Every outcome reaches the caller only through the callback given at
 * construction, including a failed or timed-out token refresh. There is no start shortcut here, so
 * the caller chooses the first process name itself.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.IsInHireAvailableAreaBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 配車可能判定先Managerクラス
 *
 * @property context コンテキスト
 * @property preferences SharedPreferences
 * @property request リクエスト情報
 * @property callback 処理結果コールバック
 */
class IsInHireAvailableAreaManager(private val context: Context,
                                   private val preferences: SharedPreferences,
                                   private val request: IsInHireAvailableAreaRequest,
                                   private val callback: (ConnectionHelper.Companion.Result<IsInHireAvailableAreaResult>) -> Unit)
                                    : StartManager {


    /**
     * 処理開始メソッド
     *
     * 配車可能判定先情報APIの呼び分け処理
     *
     * @param processName ビジネスロジックの処理名
     * @param backProcess 処理前のビジネスロジックの処理名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: ${processName}, backProcess: ${backProcess}")

        val manager = this
        // Created once per startProcess call and reused inside the refresh callback below, so a
        // check retried after a refresh sends the same request object as a direct check.
        val businessLogic = IsInHireAvailableAreaBusinessLogic(manager, request)

        when (processName) {
            Constans.PROCESS_NAME.IS_IN_HIRE_AVAILABLE_AREA ->{
                // 配車可能判定 API開始
                LogUtils().d("PROCESS_NAME.IS_IN_HIRE_AVAILABLE_AREA")
                // This direct path forwards the caller's processName and backProcess unchanged.
                // The retry after a refresh always passes the fixed check name and a null
                // backProcess.
                businessLogic.start(context, preferences, processName, backProcess, callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH ->{
                // ユーザートークンリフレッシュAPI
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val reqRefreshToken = RefreshTokenRequest()
                reqRefreshToken.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                reqRefreshToken.client_id = context.getString(R.string.client_id)
                // If no refresh token is stored, getString returns the default given here, and
                // that value is put into the request as it is.
                reqRefreshToken.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val getRefreshTokenBL = RefreshTokenBusinessLogic(manager, reqRefreshToken)
                // Only the status of the refresh result is read, never its payload. On success the
                // check starts again with backProcess set to null, so the retried call carries no
                // trace of the refresh step.
                getRefreshTokenBL.start (context){
                    result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 配車可能判定APIを呼び出す
                            businessLogic.start(context, preferences, Constans.PROCESS_NAME.IS_IN_HIRE_AVAILABLE_AREA, null, callback)
                        }
                        // Both failure branches give the caller a result with a null payload, so
                        // the token problem arrives as the outcome of the availability check
                        // itself. The check is not attempted in these cases.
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
                // 不正な処理名の場合、例外の発行
                Log.e(javaClass.simpleName , "Not Process Name")
                // Any other process name is logged and ends in an exception thrown to whoever
                // called startProcess. The callback is not invoked in this case, so the caller
                // must handle the exception instead of waiting for a result.
                throw NullPointerException()
            }
        }

    }
}
