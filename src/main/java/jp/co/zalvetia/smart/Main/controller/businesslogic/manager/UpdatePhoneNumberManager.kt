/*
 * Runs the phone number change request and, on the token refresh step, first renews the tokens and
 * then retries the same change. The process name picks the step. The change step goes straight to
 * the business logic. The refresh step builds a refresh-token request from string resources and
 * preferences. Each path either reports through the callback given at construction or throws.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.UpdatePhoneNumberBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * UpdatePhoneNumberManager　電話番号変更のためのマネージャー
 * @property context コンテクスト
 * @property request APIリクエスト
 * @property preferences  プリファレンス
 */
class UpdatePhoneNumberManager(val context: Context, val preferences: SharedPreferences, val request: UpdatePhoneNumberRequest, val callback: (Result<UpdatePhoneNumberResult>) -> Unit): StartManager{

    /**
     * startProcess 電話番号変更の処理実行
     * @param processName 処理ネーム
     * @param backProcess 前画面の処理ネーム
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: ${backProcess}")
        val manager = this
        // Built once per call, before the branch, so the refresh branch retries with this same
        // instance and the phone number request from the constructor. This manager is handed to
        // it.
        val updatePhoneNumberBusinessLogic = UpdatePhoneNumberBusinessLogic(manager, request)
        when(processName){
//　電話番号の変更を行う時
            PROCESS_NAME.UPDATE_PHONE_NUMBER -> {
                LogUtils().d("PROCESS_NAME.GET_APP_MASTER")
                updatePhoneNumberBusinessLogic.start(context, preferences, PROCESS_NAME.UPDATE_PHONE_NUMBER, null, callback)
            }
//　リフレッシュトークンを使う時
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // This local request shadows the constructor's request only inside this branch, so
                // the retry at SUCCESS still sends the phone number request.
                val request = RefreshTokenRequest()
                request.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                request.client_id = context.getString(R.string.client_id)
                request.refresh_token = "${preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "")}"
                val refleshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, request)
                refleshTokenBusinessLogic.start(context) {

                    // Only SUCCESS retries the change. FAILED and TIMEOUT report through the
                    // callback with a null payload, and any other status leaves the callback
                    // uncalled.
                    when (it.status) {
                        Result.Status.SUCCESS -> {
                            updatePhoneNumberBusinessLogic.start(context, preferences, PROCESS_NAME.UPDATE_PHONE_NUMBER, null, callback)
                        }
                        Result.Status.FAILED -> {
                            callback(Result.failed(null))
                        }
                        Result.Status.TIMEOUT -> {
                            callback(Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            else-> {
                // Any other process name is logged and the call ends with a thrown exception, so
                // the callback is never invoked for it.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
