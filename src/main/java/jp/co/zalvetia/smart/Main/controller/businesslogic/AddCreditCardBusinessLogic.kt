/*
 * Registers a credit card through the AddCreditCard API, sending the user token stored in
 * SharedPreferences behind the bearer prefix. A timeout result, and any response whose code is not
 * 401, goes straight to the caller's callback. A 401 instead asks the StartManager to start the
 * user token refresh process with backProcess, and the callback is not called for that response.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AddCreditCard
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardResult

/**
 * クレジットカード登録ビジネスロジックに対応
 */
class AddCreditCardBusinessLogic(private val manager: StartManager, private val request: AddCreditCardRequest){

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?, backProcess: Constans.PROCESS_NAME?,
              callback: (ConnectionHelper2.Companion.Result<AddCreditCardResult>) -> Unit) {

        // ユーザーのトークンをリクエストヘッダーにセット
        val headerToken = "${Constans.HEADER_PLUS.BEARER.value}${preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")}"

        // The handler is bound to the API object before start sends the request, and it receives
        // that request's result.
        val api = AddCreditCard(context) {

            // 通信中にタイムアウトした場合
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {

                callback(it)

                //API結果の応答コードを取得する
            } else {

                // Timeouts return earlier, so only non-timeout results have their code checked
                // here.
                val httpResponceCode = it.responseCode

                LogUtils().d("responseCode: $httpResponceCode")

                //HTTPエラーコードで判定
                when (httpResponceCode) {

                        //401の場合、トークンを更新する
                    401 -> {

                        LogUtils().d("HTTPエラー: $httpResponceCode")
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                    }
                    else -> {

                        LogUtils().d("HTTPResponseCode: $httpResponceCode")
                        callback(it)

                    }
                }
            }
        }
        // Sends the request held since construction, with the header built above.
        api.start(request, headerToken)
    }
}
