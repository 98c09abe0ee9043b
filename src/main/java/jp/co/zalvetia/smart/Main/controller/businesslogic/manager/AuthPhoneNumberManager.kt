/*
 * Sends the phone-number authentication request, and on the refresh path renews the user token
 * first and then resends the request. There is no no-argument entry, so callers choose
 * AUTH_PHONE_NUMBER or USER_TOKEN_REFLESH themselves. The business logic is given this manager as
 * its StartManager. The callback takes ConnectionHelper results, the same result type the refresh
 * reports, so refresh failures are passed on with a single null argument. Any other process name
 * is logged and raises an exception instead of reaching the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.AuthPhoneNumberBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class AuthPhoneNumberManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: AuthPhoneNumberRequest,
    val callback: (ConnectionHelper.Companion.Result<AuthPhoneNumberResult>) -> Unit
) : StartManager {

    /**
     * Trace: startProcess(USER_TOKEN_REFLESH, X) logs X, refreshes, and on SUCCESS calls
     * logic.start with AUTH_PHONE_NUMBER and a null backProcess, so X goes nowhere beyond the log.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // Built before the branch so that the refresh lambda can start this same instance, which
        // holds this manager's request.
        val logic = AuthPhoneNumberBusinessLogic(manager, this.request)
        when (processName) {
            Constans.PROCESS_NAME.AUTH_PHONE_NUMBER -> {
                LogUtils().d("PROCESS_NAME.AUTH_PHONE_NUMBER")
                logic.start(this.context, this.preferences, Constans.PROCESS_NAME.AUTH_PHONE_NUMBER, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val model = RefreshTokenRequest()
                model.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                model.client_id = this.context.getString(R.string.client_id)
                // A missing stored refresh token falls back to the empty-string default rather
                // than null.
                model.refresh_token = this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, model)
                // The callback fires only for SUCCESS (through the logic), FAILED or TIMEOUT; any
                // other status ends without calling it.
                refreshTokenBusinessLogic.start(this.context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            logic.start(this.context, this.preferences, Constans.PROCESS_NAME.AUTH_PHONE_NUMBER, null, this.callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // The authentication call is not attempted after a failed refresh.
                            this.callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            this.callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Unlike the empty else branches in the add-card and cancel managers, an unknown
                // name here is logged and then thrown as NullPointerException, which the caller
                // must handle.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
