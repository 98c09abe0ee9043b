/*
 * Registers a user through ResisterUser, authenticating with the stored user token as a bearer
 * header. A timeout result is forwarded unchanged. For any other result, the status code is taken
 * from ConnectionHelper's shared responseCode. A 401 starts USER_TOKEN_REFLESH through
 * StartManager, passing backProcess, and skips the callback. Any other code goes to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.ResisterUser
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.RegisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterUserResult

class RegisterUserBusinessLogic(val manager: StartManager, private var request: RegisterUserRequest) {

    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: Constans.PROCESS_NAME,
              backProcess: Constans.PROCESS_NAME?,
              callback: (Result<RegisterUserResult>) -> Unit) {

        LogUtils().d()

        var register = ResisterUser {
            if (it.status == Result.Status.TIMEOUT) {

                callback(it)
            } else {

                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                if (responseCode == 401) {

                    // ユーザートークン更新処理を起動
                    LogUtils().d("HTTPエラー: $responseCode")

                    // Example: a 401 here starts the refresh process and returns without calling
                    // the callback. A 200 takes the else branch and calls the callback with the
                    // same result.
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                } else {

                    // 各Viewによる処理
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    callback(it)
                }
            }
        }

        // This is the same user token that USER_TOKEN_REFLESH is started for on a 401. The context
        // goes to start here, not to the constructor.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        register.start(context, request, token)
    }
}
