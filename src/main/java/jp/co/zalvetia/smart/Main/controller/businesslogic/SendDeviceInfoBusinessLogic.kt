/*
 * Sends device information through SendDeviceInfo and picks its credentials at run time. If a user
 * token is stored, it is sent as the bearer header. If not, the access token is sent. A timeout
 * result goes straight to the callback. A 401 starts USER_TOKEN_REFLESH or GET_ACCESS_TOKEN
 * through StartManager, matching whichever token is present, and skips the callback. Other codes
 * reach the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SendDeviceInfo
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoRequest
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoResult

class SendDeviceInfoBusinessLogic(private val manager: StartManager, private var request: SendDeviceInfoRequest) {

    fun getManager(): StartManager {
        return manager
    }

    fun getRequest(): SendDeviceInfoRequest {
        return request
    }

    /**
     * start reads this field each time it is called, so a request set here is the one sent by the
     * next start call.
     */
    fun setRequest(request: SendDeviceInfoRequest) {
        this.request = request
    }

    /**
     * Presence is tested with a null default. Any stored string under USER_TOKEN, whatever its
     * content, counts as having a user token.
     */
    internal fun hasUserToken(preferences: SharedPreferences) : Boolean {
        return preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, null) != null
    }

    /**
     * Example: with USER_TOKEN stored, the result is the BEARER prefix plus that token. With no
     * USER_TOKEN, it is the BEARER prefix plus the ACCESS_TOKEN value, or an empty default.
     */
    private fun getToken(preferences: SharedPreferences) : String {
        return if (hasUserToken(preferences)) {
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        } else {
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, "")
        }
    }

    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: Constans.PROCESS_NAME,
              backProcess: Constans.PROCESS_NAME?,
              callback: (Result<SendDeviceInfoResult>) -> Unit) {

        LogUtils().d()

        val register = SendDeviceInfo {
            if (it.status == Result.Status.TIMEOUT) {

                callback(it)
            } else {

                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                if (responseCode == 401) {

                    // アクセストークン取得APIを起動
                    LogUtils().d("HTTPエラー: $responseCode")

                    // The check runs again when the reply arrives, so it follows what preferences
                    // hold then. In the usual case it matches the token chosen by getToken: a user
                    // token leads to a refresh, and an access token leads to fetching a new one.
                    if (hasUserToken(preferences)) {
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    } else {
                        manager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                    }

                } else {

                    // 各Viewによる処理
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    callback(it)

                }
            }
        }

        // The token is chosen once, just before sending. A later change to preferences does not
        // alter the header of this request.
        val token = this.getToken(preferences)

        register.start(context, request, token)
    }
}
