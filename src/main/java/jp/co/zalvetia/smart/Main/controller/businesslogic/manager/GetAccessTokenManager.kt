/*
 * Requests a new access token using the client id and client secret from string resources. The
 * network call and result handling are delegated to GetAccessTokenBusinessLogic. There is no
 * convenience entry method, so callers must call startProcess with GET_ACCESS_TOKEN. Any other
 * name is logged and ends in a NullPointerException.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest

/**
 * アクセストークンの取得を制御する
 *
 */
class GetAccessTokenManager(
    val context: Context,
    val preferences: SharedPreferences,
    val callback: (ConnectionHelper.Companion.Result<Any?>) -> Unit
) : StartManager {

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        when (processName) {
            Constans.PROCESS_NAME.GET_ACCESS_TOKEN -> {
                // The request is rebuilt on every call. Its credentials come from string
                // resources, not preferences, and preferences are only handed on to the logic.
                val request = AccessTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN.value // grant_type
                request.client_id = context.getString(R.string.client_id) // client_id
                request.client_secret = context.getString(R.string.client_secret) // client_secret
                // このManagerを格納
                GetAccessTokenBusinessLogic(this, request).apply { // アクセストークンの取得
                    start(context, preferences, Constans.PROCESS_NAME.GET_ACCESS_TOKEN, null, callback)
                }
            }
            else -> {
                Log.e(javaClass.simpleName, "Not NextProcess") // エラー
                throw NullPointerException()
            }
        }
    }

}
