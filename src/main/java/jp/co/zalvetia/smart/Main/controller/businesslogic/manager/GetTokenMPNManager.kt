/*
 * Runs the token fetch through GetTokenMPNBusinessLogic and passes its Result to the callback.
 * There is no start() helper, so callers invoke startProcess with GET_TOKEN_MPN directly, and
 * there is no token-refresh branch.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetTokenMPNBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNRequest
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNResult

class GetTokenMPNManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: GetTokenMPNRequest,
    private val callback: (Result<GetTokenMPNResult>) -> Unit
) : StartManager {
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: $processName, backProcess: $backProcess")
        when (processName) {
            //  トークン取得処理
            PROCESS_NAME.GET_TOKEN_MPN -> {
                LogUtils().d("PROCESS_NAME.GET_TOKEN_MPN")
                // Unlike the other managers, processName and backProcess are forwarded exactly as
                // received rather than replaced by fixed values.
                GetTokenMPNBusinessLogic(this, request).start(context, preferences, processName, backProcess, callback)
            }
            else -> { Log.e(this.javaClass.simpleName, "Not Process Name");throw NullPointerException() }
        }
    }
}
