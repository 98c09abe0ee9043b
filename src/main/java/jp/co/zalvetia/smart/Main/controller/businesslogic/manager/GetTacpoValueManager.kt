/*
 * Fetches the TacpoValue through GetTacpoValueBusinessLogic and hands the outcome to the callback
 * given at construction. startProcess() enters with GET_TACPO_VALUE. The USER_TOKEN_REFLESH branch
 * first builds a refresh-token request from the client_id string resource and the refresh token
 * stored in preferences, then runs RefreshTokenBusinessLogic. On success it repeats the same fetch
 * with the same request and callback. The manager passes itself as the StartManager to both
 * business logic objects.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetTacpoValueBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueRequest
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetTacpoValueManager (val context: Context, val preferences: SharedPreferences, val request: GetTacpoValueRequest, val callback: (Result<GetTacpoValueResult>) -> Unit): StartManager {
    //  TacpoValueの取得
    fun startProcess() {
        // The entry call fixes the process name and passes no backProcess, so callers need no
        // PROCESS_NAME of their own.
        startProcess(PROCESS_NAME.GET_TACPO_VALUE, null)
    }
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        // Created before the branch so the refresh callback below can capture it; the retried
        // fetch then reuses this logic object, the constructor's request and the same callback.
        val logic = GetTacpoValueBusinessLogic(this, request)
        // The else branch is empty, so any other process name does nothing and callback is never
        // invoked.
        when (processName) {
            //  TacpoValue取得
            PROCESS_NAME.GET_TACPO_VALUE -> {
                LogUtils().d("PROCESS_NAME.GET_TACPO_VALUE")
                logic.start(context, preferences, PROCESS_NAME.GET_TACPO_VALUE, null, callback)
            }
            //  トークンリフレッシュ
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                //  RefreshTokenRequestの作成
                val refreshTokenRequest: RefreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // The refresh token is read from preferences only when this branch runs, so the
                // request carries whatever value is stored at that moment.
                refreshTokenRequest.refresh_token  = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context){result ->
                    when (result.status) {
                        // Only SUCCESS leads back to the fetch, and it calls the business logic
                        // directly rather than re-entering startProcess. FAILED and TIMEOUT end
                        // the flow by reporting to callback without data.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> { logic.start(context, preferences, PROCESS_NAME.GET_TACPO_VALUE, null, callback) }
                        // Result here is the imported ConnectionHelper2 type, whose failed and
                        // timeout take two arguments, while the status being matched belongs to
                        // ConnectionHelper's Result.
                        ConnectionHelper.Companion.Result.Status.FAILED -> { callback(Result.failed(null, null)) }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> { callback(Result.timeout(null, null)) }
                    }
                }
            }
            else -> {}
        }
    }
}
