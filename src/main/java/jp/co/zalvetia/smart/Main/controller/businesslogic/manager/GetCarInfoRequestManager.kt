/*
 * Sends the car information request through GetCarInfoRequestBusinessLogic and passes its result
 * straight to the caller's callback. When startProcess is called with USER_TOKEN_REFLESH, it
 * refreshes the token using the stored refresh token and the client id. On success it repeats the
 * car information request; otherwise it reports a failed or timeout result with null contents. The
 * business logic is given this manager as its StartManager, and one logic instance and one
 * callback serve both the first attempt and the retry.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetCarInfoRequestBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 *  GetCarInfoReq API Manager
 */
class GetCarInfoRequestManager(val context: Context, val preferences: SharedPreferences, val request: GetCarInfoReqRequest, val callback: (ConnectionHelper2.Companion.Result<GetCarInfoReqResult>) -> Unit) : StartManager{

    /**
     * startProcessメソッドの第一引数を隠蔽する
     */
    fun start() {
        // Entry point that always picks GET_CAR_INFO_REQUEST. The refresh branch is reached only
        // by a separate startProcess call with USER_TOKEN_REFLESH.
        startProcess(Constans.PROCESS_NAME.GET_CAR_INFO_REQUEST, null)
    }
    /**
     *  ビジネスロジックを呼び出す
     *  トークンリフレッシュが必要な場合呼び出す
     *  @param processName 実行するprocessを指定
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName"+"backProcess: $backProcess")
        // 車両情報リクエストを呼び出す業務ロジック
        val carInfoRequestLogic = GetCarInfoRequestBusinessLogic(this, request)

        // どれを起動するか決定
        when (processName) {
            Constans.PROCESS_NAME.GET_CAR_INFO_REQUEST -> {
                LogUtils().d("PROCESS_NAME.GET_CAR_INFO_REQUEST")
                // 最初に呼ばれた場合
                carInfoRequestLogic.start(context, preferences, Constans.PROCESS_NAME.GET_CAR_INFO_REQUEST, null, callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // The refresh token is read from the manager's own preferences under the
                // REFRESH_TOKEN key.
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) { tokenResult ->
                    when(tokenResult.status) {
                        // After a successful refresh, the original request and callback are used
                        // again, as in the first branch.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            //処理再実行
                            carInfoRequestLogic.start(context, preferences, Constans.PROCESS_NAME.GET_CAR_INFO_REQUEST, null, callback)
                        }

                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // Refresh failure ends the process here with a failed result whose two
                            // arguments are both null.
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }

                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // A refresh timeout is likewise reported directly, without retrying
                            // the car information request.
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                    }
                }
            }

            else -> {
                Log.e(javaClass.simpleName, "Not NextProcess")
                // Process names other than the two handled are logged and then end with a thrown
                // NullPointerException.
                throw NullPointerException()
            }
        }
    }

}
