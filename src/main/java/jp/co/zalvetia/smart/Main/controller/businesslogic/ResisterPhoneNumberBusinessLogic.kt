/*
 * Registers a phone number through RegisterPhoneNumber, authenticating with the stored access
 * token rather than the user token. A timeout result is forwarded to the callback as is. Otherwise
 * the HTTP code comes from ConnectionHelper's shared responseCode. A 401 starts GET_ACCESS_TOKEN
 * through StartManager with backProcess, and the callback is not called. Every other code reaches
 * the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.RegisterPhoneNumber
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberResult

class ResisterPhoneNumberBusinessLogic(val manager: StartManager, private var request: RegisterPhoneNumberRequest) {

    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: Constans.PROCESS_NAME,
              backProcess: Constans.PROCESS_NAME?,
              callback: (Result<RegisterPhoneNumberResult>) -> Unit) {

        LogUtils().d()

        var register = RegisterPhoneNumber {
            if (it.status == Result.Status.TIMEOUT) {

                callback(it)
            } else {

                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                if (responseCode == 401) {

                    // アクセストークン取得APIを起動
                    LogUtils().d("HTTPエラー: $responseCode")

                    // A fresh access token is requested, not a user-token refresh, because the
                    // header below is built from ACCESS_TOKEN.
                    manager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)

                } else {

                    // 各Viewによる処理
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    callback(it)

                }
            }
        }

        // The header is the BEARER prefix plus the value stored under ACCESS_TOKEN, with an empty
        // default when the key is absent.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, "")

        register.start(request, token)
    }
}
