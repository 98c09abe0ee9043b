/*
 * Sends a phone number authentication request through the AuthPhoneNumber API, with the user token
 * from SharedPreferences behind the bearer prefix. As with other ConnectionHelper-based calls, the
 * status code is read from the ConnectionHelper companion rather than from the result. A timeout,
 * or any code other than 401, goes to the callback. A 401 starts the user token refresh process
 * through the StartManager with backProcess instead, and the callback is not called.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AuthPhoneNumber
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.AuthPhoneNumberResult

class AuthPhoneNumberBusinessLogic(private val manager: StartManager, private var request: AuthPhoneNumberRequest) {

    /**
     * 引数定義：
     *
     *context:
     *preferences:　プリファレンスオブジェクト
     *nextProcess:　次に呼び出されるプロセス
     *backProcess:　バック画面のプロセス
     *callback:　コールバック処理
     *
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME,
              backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<AuthPhoneNumberResult>) -> Unit
    ) {

        LogUtils().d("authPhoneNumber")

        // 認証トークンをヘッダーにセットするために取得
        val userToken = preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        // If no token is stored, getString returns the supplied default, so only the prefix is
        // sent.
        val headerToken: String = "${Constans.HEADER_PLUS.BEARER.value}${userToken}"

        //電話番号登録 API定義 & コードを実行
        val instance = AuthPhoneNumber(callback = {
            // 通信中にタイムアウトした場合
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                // A timeout skips the status check entirely.
                callback(it)

                //API結果の応答コードを取得する
            } else {

                // This value is taken from the ConnectionHelper companion, not from the result
                // passed to this handler.
                val httpResponceCode = ConnectionHelper.responseCode

                LogUtils().d("responseCode: $httpResponceCode")

                //HTTPエラーコードで判定
                when (httpResponceCode) {

                    //401の場合、トークンを更新する
                    401 -> {

                        LogUtils().d("HTTPエラー: $httpResponceCode")
                        // The refresh process takes over here, and the callback is skipped for
                        // this response.
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                    }
                    else -> {

                        LogUtils().d("HTTPResponseCode: $httpResponceCode")
                        callback(it)

                    }
                }
            }
        })
        // The context, the request held since construction and the header go to the API's start
        // call, which later runs the handler above.
        instance.start(context, request, headerToken)
    }
}
