/*
 * Fetches the hire fee through GetHireFeeBusinessLogic and reports outcomes to the caller's
 * callback as ConnectionHelper results. No convenience entry point exists, so callers start by
 * invoking startProcess with GET_HIRE_FEE. USER_TOKEN_REFLESH renews the token from the stored
 * refresh token, and on success reruns the fee fetch with the same callback. Any other name is
 * logged and aborts with an exception. All four constructor values are private and are only read
 * inside startProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetHireFeeBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetHireFeeManager(
        private val context: Context,
        private val preferences: SharedPreferences,
        private val request: GetHireFeeRequest,
        private val callback: (ConnectionHelper.Companion.Result<GetHireFeeResult>) -> Unit) : StartManager {


    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        LogUtils().d("processName: $processName, backProcess: $backProcess")

        // A new instance is built for each startProcess call. The refresh lambda keeps this one,
        // so a retry shares its request.
        val businessLogic = GetHireFeeBusinessLogic(this, request)
        when (processName) {
            PROCESS_NAME.GET_HIRE_FEE -> {
                LogUtils().d("PROCESS_NAME.GET_HIRE_FEE")
                // Unlike the retry path below, this call forwards the caller's processName and
                // backProcess unchanged.
                businessLogic.start(context, preferences, processName, backProcess, callback)
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val reqData = RefreshTokenRequest()
                reqData.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                reqData.client_id = context.getString(R.string.client_id)
                // Takes the saved refresh token, or the empty default if none is stored.
                // toString() makes the nullable result non-null.
                reqData.refresh_token =
                        preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(this, reqData)

                refreshTokenBusinessLogic.start(context) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            // After a successful refresh, the retry passes null as backProcess, so
                            // the caller's original back process does not reach this second run.
                            businessLogic.start(context, preferences, PROCESS_NAME.GET_HIRE_FEE, null, callback)
                        }
                        Status.FAILED -> {
                            // A failed or timed-out refresh is reported through the
                            // single-argument factories with null, without retrying. Other
                            // statuses leave the callback uncalled.
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {
                // An unknown process name is logged at error level, and a NullPointerException is
                // thrown to the caller of startProcess.
                Log.e(javaClass.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
