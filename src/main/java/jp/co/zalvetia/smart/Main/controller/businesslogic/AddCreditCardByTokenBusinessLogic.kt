/*
 * Registers a credit card through the AddCreditCardByToken API, using the constructor's request
 * and the user token read from SharedPreferences behind the bearer prefix. The result passes to
 * the callback unchanged on a timeout or on any status other than 401. A 401 leads the
 * StartManager into the user token refresh process, forwarding backProcess, and the callback is
 * not called.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AddCreditCardByToken
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenResult

/**
 * クレジットカード登録ビジネスロジックに対応
 */
class AddCreditCardByTokenBusinessLogic(private val manager: StartManager, private val request: AddCreditCardByTokenRequest){

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?, backProcess: Constans.PROCESS_NAME?,
              callback: (ConnectionHelper2.Companion.Result<AddCreditCardByTokenResult>) -> Unit) {

        // If no token is saved, getString returns the given default, so the header holds just the
        // bearer prefix.
        val headerToken = "${Constans.HEADER_PLUS.BEARER.value}${preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")}"

        val api = AddCreditCardByToken(context) {

            // 通信中にタイムアウトした場合
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {

                // A timeout is handed on before any response code is read.
                callback(it)

            } else {

                //API結果の応答コードを取得する
                val httpResponceCode = it.responseCode

                LogUtils().d("responseCode: $httpResponceCode")

                //HTTPエラーコードで判定
                when (httpResponceCode) {

                        //401の場合、トークンを更新する
                    401 -> {

                        LogUtils().d("HTTPエラー: $httpResponceCode")
                        // Only an exact 401 lands here. Codes such as 403 or 500 fall to the else
                        // branch and reach the callback.
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                    }
                    else -> {

                        LogUtils().d("HTTPResponseCode: $httpResponceCode")
                        callback(it)
                    }
                }


            }
        }
        api.start(request, headerToken)
    }
}
