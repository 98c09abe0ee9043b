/*
 * Checks whether a hire order is currently allowed, optionally renewing the user token first. The
 * caller picks the branch with the process name: CHECK_HIRE_ORDER_AVAILABLE calls
 * CheckHireOrderAvailableBusinessLogic directly, and USER_TOKEN_REFLESH refreshes first and then
 * runs that same logic instance. The constructor properties are private, unlike those of the
 * sibling managers, so the context, preferences, request and callback can only be reached through
 * startProcess. Results use ConnectionHelper types end to end, and an unknown process name raises
 * an exception.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.CheckHireOrderAvailableBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableRequest
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class CheckHireOrderAvailableManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: CheckHireOrderAvailableRequest,
    private val callback: (ConnectionHelper.Companion.Result<CheckHireOrderAvailableResult>) -> Unit
) : StartManager {

    /**
     * There is no no-argument overload, so callers must always pass a process name.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + ", backProcess: " + backProcess)
        val manager = this
        // The logic is given this manager as its StartManager, and this one instance is shared by
        // both branches.
        val logic = CheckHireOrderAvailableBusinessLogic(manager, request)
        when (processName) {
            Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE -> {
                LogUtils().d("PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE")
                // This is the only manager here that forwards the caller's processName and
                // backProcess unchanged. The refresh path below instead passes
                // CHECK_HIRE_ORDER_AVAILABLE with a null backProcess, so the two paths can start
                // the logic with different backProcess values.
                logic.start(this.context, this.preferences, processName, backProcess, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val model = RefreshTokenRequest()
                model.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                model.client_id = this.context.getString(R.string.client_id)
                // If no refresh token is stored, the empty-string default is what gets sent.
                model.refresh_token = this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, model)
                // The callback is reached only for SUCCESS (through the logic), FAILED or TIMEOUT;
                // other statuses leave the caller waiting.
                refreshTokenBusinessLogic.start(this.context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            logic.start(this.context, this.preferences, Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE, null, this.callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A failed refresh skips the availability check and reports failed
                            // with a null body.
                            this.callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            this.callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            } else -> {
                // Any other name is logged and then thrown as NullPointerException, which the
                // caller must handle.
                Log.e(javaClass.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
