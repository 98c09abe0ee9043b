/*
 * Registers a phone number with the server and, on request, first obtains an access token and then
 * performs the same registration. startProcess selects the step by process name and builds a
 * business logic object for the stored request, passing this manager to it. This manager has no
 * start helper, so callers must call startProcess with the registration name or the token name.
 * Unlike the other managers, it fetches a new access token from client credentials rather than
 * refreshing a user token.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.ResisterPhoneNumberBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.RegisterPhoneNumberResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest

/**
 * 電話番号登録先Managerファイル
 *
 * @property context コンテキスト
 * @property preferences Preferences
 * @property request リクエスト情報
 * @property callback 処理結果コールバック
 */
class RegisterPhoneNumberManager(val context: Context,
                                 val preferences: SharedPreferences,
                                 val request: RegisterPhoneNumberRequest,
                                 val callback: (ConnectionHelper.Companion.Result<RegisterPhoneNumberResult>) -> Unit)
                                    :StartManager{

    /**
     * 処理開始メソッド
     *
     * 電話番号登録APIの呼び分け処理
     *
     * @param processName ビジネスロジックの処理名
     * @param backProcess 処理前のビジネスロジックの処理名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")

        val manager = this
        // Built before the branch so that the registration started after a successful token fetch
        // reuses this instance and the same request.
        val businessLogic = ResisterPhoneNumberBusinessLogic(manager, request)

        when(processName){
            Constans.PROCESS_NAME.REGISTER_PHONE_NUMBER ->{

                // Both registration calls pass the fixed REGISTER_PHONE_NUMBER name and a null
                // backProcess, whatever arguments startProcess received.
                LogUtils().d("PROCESS_NAME.REGISTER_PHONE_NUMBER")
                // 電話番号登録API開始
                businessLogic.start(context,
                        preferences,
                        Constans.PROCESS_NAME.REGISTER_PHONE_NUMBER,
                        null,
                        callback)
            }

            Constans.PROCESS_NAME.GET_ACCESS_TOKEN ->{
                // アクセストークン取得API
                val requestAccessToken = AccessTokenRequest()
                // The grant type here is TOKEN_TYPE.TOKEN, not the refresh type used by the token
                // branches of the other managers. No refresh token is read from preferences.
                requestAccessToken.grant_type = Constans.TOKEN_TYPE.TOKEN.value
                requestAccessToken.client_id = context.getString(R.string.client_id)
                // The client id and the client secret both come from string resources, so they are
                // the same for every user.
                requestAccessToken.client_secret = context.getString(R.string.client_secret)
                val getAccessTokenBusinessLogic = GetAccessTokenBusinessLogic(manager, requestAccessToken)
                // Unlike the refresh calls in the other managers, this start call also takes
                // preferences and a process name. Only the status of the token result is checked
                // before registration proceeds.
                getAccessTokenBusinessLogic.start(context, preferences, Constans.PROCESS_NAME.GET_ACCESS_TOKEN, null) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 処理成功時の処理
                            businessLogic.start(context,
                                    preferences,
                                    Constans.PROCESS_NAME.REGISTER_PHONE_NUMBER,
                                    null,
                                    callback)
                        }

                        // The registration is abandoned here. The caller receives a failed result
                        // with a null payload.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }

                        // A token timeout is passed on as a timeout of the registration itself,
                        // again with no payload.
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }
            else -> {
                Log.e(javaClass.simpleName , "Not NextProcess")
                // Any other process name is logged and causes an exception thrown to the caller of
                // startProcess. The callback is never invoked on this path.
                throw NullPointerException()
            }
        }
    }
}
