/*
 * Fetches an address for a location, or refreshes the user token first and then fetches it.
 * startProcess picks the path from the process name. GET_ADDRESS_BY_LOCATION starts
 * GetAddressByLocationBusinessLogic straight away. USER_TOKEN_REFLESH builds a refresh request
 * from the stored refresh token and reruns the same fetch once the refresh succeeds. Both paths
 * report through the one callback given to the constructor.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAddressByLocationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The request and callback are fixed for the manager's lifetime, so a retry after a refresh sends
 * the same request object as the first attempt.
 */
class GetAddressByLocationManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAddressByLocationRequest,
    val callback: (ConnectionHelper.Companion.Result<GetAddressByLocationResult>) -> Unit) : StartManager
{


    /**
     * プロセスごとの処理をimplementsする。
     * @param processName    今から行うプロセス
     * @param backProcess     バック対象のプロセス名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        // backProcess is only logged here; no branch below reads it.
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // 本処理
        val businessLogic = GetAddressByLocationBusinessLogic(this, this.request)

        // The business logic is built once, before this branch, and the refresh lambda captures
        // it, so a retry restarts that same instance. Any other process name reaches the empty
        // else and never invokes callback.
        when (processName) {

            Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION -> {
                LogUtils().d("PROCESS_NAME.GET_ADDRESS_BY_LOCATION")
                businessLogic.start(this.context, this.preferences,
                    Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION, null, callback)

            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // 再度requestを作成
                val refreshRequest = RefreshTokenRequest()
                refreshRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                refreshRequest.setClient_id(this.context.getString(R.string.client_id))
                // If no refresh token is stored, getString returns the empty-string default, and
                // that value goes into the request.
                refreshRequest.setRefresh_token(this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())

                val refreshBusinessLogic: RefreshTokenBusinessLogic =
                    RefreshTokenBusinessLogic(this, refreshRequest)


                // トークンリフレッシュ処理開始
                refreshBusinessLogic.start(this.context, {
                    // Only SUCCESS reruns the fetch. FAILED and TIMEOUT pass a result with a null
                    // payload to callback, and any other status leaves callback uninvoked.
                    when (it.status) {
                        // トークンをリフレッシュした場合は、本処理を再度開始
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // The process name is hard-coded rather than taken from processName,
                            // so the retry always takes the direct fetch path.
                            businessLogic.start(this.context, this.preferences,
                                Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // TOKEN REFRESH FAIL
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // TOKEN REFRESH TIMEOUT
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {

                        }
                    }
                })
            } else -> {

            }
        }
    }


}
