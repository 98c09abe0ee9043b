/*
 * Renews the user's access token through the RefreshToken API, then retires the previous refresh
 * token through the PurgeRefreshToken API. The purge must run second because its Bearer header
 * carries the access token that the refresh has just issued. start reports its outcome to a
 * caller-supplied callback, while getRefreshToken shows its own progress overlay and error dialogs
 * and, after a successful purge, resumes a process through the StartManager. Both paths send
 * refreshTokenRequest as the encoded request with a Basic header built from the client id and
 * secret, and both write new tokens into the "MKtaxi" shared preferences.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.util.Base64
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.PurgeRefreshToken
import jp.co.zalvetia.smart.Main.controller.api.RefreshToken
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.PurgeRefreshTokenRequest
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * manager is used only by getRefreshToken, to resume a process after a successful purge;
 * refreshTokenRequest is sent to the refresh API by both public methods, and start also purges its
 * refresh_token afterwards.
 */
class RefreshTokenBusinessLogic(val manager: StartManager, private val refreshTokenRequest: RefreshTokenRequest) {

    /**
     * Assigned only in the FAILED branch of start, so reading it before that branch has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences : SharedPreferences

    /**
     * Without any UI of its own, passes failed(null) to callback when the response has no access
     * token, timeout(null) on a timeout, and success(null) once the purge step answers. On an HTTP
     * failure the callback is not invoked; the stored session is cleared and the app is closed
     * instead.
     */
    fun start(context: Context, callback: (ConnectionHelper.Companion.Result<*>) -> Unit) {
        LogUtils().d()
        // Basic認証ヘッダー (client id:secret)
        val basicAuth = Constans.HEADER_PLUS.BASIC.value +
                Base64.encodeToString((context.getString(R.string.client_id) + ":" + context.getString(R.string.client_secret)).toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        // With a client id of abc and a secret of xyz, the joined text abc:xyz encodes to
        // YWJjOnh5eg==, which follows the BASIC prefix; NO_WRAP keeps the encoded value on one
        // line so it fits in a single header.
        RefreshToken { result ->
            LogUtils().dCommunicationContent("response", result)
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data?.access_token == null) {
                        LogUtils().d("API処理失敗:")
                        callback(ConnectionHelper.Companion.Result.failed(null))
                    } else {
                        LogUtils().d("API処理成功:")
                        // The new refresh token is stored beside the access token so that later
                        // refreshes use it; apply writes to disk asynchronously, but the in-memory
                        // values are already visible to the getString call below.
                        val sharedPreferences = context.getSharedPreferences("MKtaxi", MODE_PRIVATE)
                        sharedPreferences.edit()
                            .putString(Constans.PREFERENCES_CODE.USER_TOKEN.value, result.data?.access_token)
                            .putString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, result.data?.refresh_token)
                            .apply()

                        LogUtils().d("userToken: *** refreshToken: ***")

                        // Falls back to an empty app key when none has been saved, and the purge
                        // request is still sent with that value.
                        val appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()

                        // The token purged is the one just exchanged, taken from
                        // refreshTokenRequest, not the new one saved above; the new access token
                        // authorizes the purge.
                        purgeRefreshToken(context, appKey, result.data?.access_token, refreshTokenRequest.refresh_token, callback)
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー: " + code)

                    // This branch requires context to be an Activity, because it needs
                    // runOnUiThread and finishAffinity; any other Context type throws
                    // ClassCastException here.
                    val activity = context as Activity
                    preferences = activity.getSharedPreferences("MKtaxi", MODE_PRIVATE)
                    // The user token and app key are removed together, and only when a user token
                    // is stored; the refresh token entry is left in place.
                    if (preferences.contains(Constans.PREFERENCES_CODE.USER_TOKEN.value)) {
                        preferences.edit()
                            .remove(Constans.PREFERENCES_CODE.USER_TOKEN.value)
                            .remove(Constans.PREFERENCES_CODE.APP_KEY.value)
                            .apply()
                    }
                    activity.runOnUiThread {
                        Utils.dismissProgress()
                    }
                    activity.runOnUiThread {
                        Utils.showErrorDialog(
                            context,
                            context.getString(R.string.common_dialog_title_info),
                            context.getString(R.string.common_dialog_message_deleted_account),
                            context.getString(R.string.btn_close),
                            { dialog, id ->
                                dialog.dismiss()
                                // Closing the dialog finishes every activity in this task and then
                                // kills the process, so the next launch starts the app from
                                // scratch.
                                activity.finishAffinity()
                                android.os.Process.killProcess(android.os.Process.myPid())
                            }
                        )
                    }
                }
            }
        }.start(context, Utils.encodeOfString(Utils.createHeader(refreshTokenRequest)), basicAuth)
    }

    /**
     * Sends the app key and the old refresh token, authorized with the new access token. For each
     * status the result is only logged, so a failed purge does not undo the refresh already saved
     * by start.
     */
    private fun purgeRefreshToken(context: Context,
                                  appKey: String,
                                  accessToken: String?,
                                  refreshToken: String,
                                  callback: (ConnectionHelper.Companion.Result<*>) -> Unit) {
        LogUtils().d()
        val request = PurgeRefreshTokenRequest()
        request.PurgeRefreshToken.apply {
            this.appKey = appKey
            this.refreshToken = refreshToken
        }
        PurgeRefreshToken { result ->
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data?.success!!) {
                        LogUtils().d("API処理成功:")
                    } else {
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー: " + code)
                }
            }
            // Placed after the when, so it is reached for all three statuses and start's caller
            // continues whenever the purge responds.
            callback(ConnectionHelper.Companion.Result.success(null))
        }.start(context, request, Constans.HEADER_PLUS.BEARER.value + accessToken)
    }

    /**
     * Shows a progress overlay, refreshes the tokens, purges refreshToken, and calls
     * manager.startProcess(backProcess) only when the purge succeeds; every other outcome ends in
     * an error dialog. The refresh call itself sends refreshTokenRequest, not the refreshToken
     * argument. context must be an Activity; after the cast it is smart-cast, which lets the later
     * runOnUiThread calls on context compile.
     */
    fun getRefreshToken(context: Context, userToken: String, refreshToken: String, backProcess: Constans.PROCESS_NAME) {
        LogUtils().d()
        // Basic認証ヘッダー (client id:secret)
        val basicAuth = Constans.HEADER_PLUS.BASIC.value +
                Base64.encodeToString((context.getString(R.string.client_id) + ":" + context.getString(R.string.client_secret)).toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        //プログレス
        (context as Activity).runOnUiThread {
            Utils.showProgress(context, context.layoutInflater)
        }
        // The overlay is dismissed on every response before the status is examined, so no branch
        // leaves it showing.
        RefreshToken { result ->
            context.runOnUiThread {
                Utils.dismissProgress()
            }
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // An HTTP success without an access token is treated as a failure: an error
                    // dialog is shown and nothing is stored or purged.
                    if (result.data?.access_token == null) {
                        LogUtils().d("API処理失敗:")
                        context.runOnUiThread {
                            Utils.showErrorDialog(
                                context,
                                context.getString(R.string.common_dialog_title_connecterror),
                                context.getString(R.string.common_dialog_message_getaccesstokenerror),
                                context.getString(R.string.btn_close),
                                null
                            )
                        }
                    } else {
                        LogUtils().d("API処理成功:")
                        val request = PurgeRefreshTokenRequest()
                        LogUtils().d("userToken: *** refreshToken: ***")
                        request.PurgeRefreshToken.apply {
                            // The app key is read from preferences at this point and defaults to
                            // an empty string when none is stored.
                            this.appKey = context.getSharedPreferences("MKtaxi", MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                            this.refreshToken = refreshToken
                        }
                        // RefreshTokenが存在時に更新します。
                        if(context.getSharedPreferences("MKtaxi", MODE_PRIVATE)
                                .getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, null) != null){
                            // When no refresh token was stored before, the newly issued tokens are
                            // not saved at all, yet the purge below still runs.
                            context.getSharedPreferences("MKtaxi", MODE_PRIVATE).edit()
                                .putString(Constans.PREFERENCES_CODE.USER_TOKEN.value, result.data?.access_token)
                                .putString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, result.data?.refresh_token)
                                .apply()
                        }
                        //プログレス
                        context.runOnUiThread{
                            // A second overlay covers the purge call, because the first one was
                            // dismissed when the refresh response arrived.
                            Utils.showProgress(context, context.layoutInflater)
                        }
                        // This lambda's result shadows the refresh response; the trailing start
                        // call lies outside the lambda, so its Bearer header uses the refresh
                        // response's new access token.
                        PurgeRefreshToken { result ->
                            context.runOnUiThread {
                                Utils.dismissProgress()
                            }
                            when (result.status) {
                                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                                    LogUtils().d("HTTP成功:")
                                    if (result.data?.success!!) {
                                        LogUtils().d("API処理成功:")
                                        // Only a purge that reports success resumes the pending
                                        // process; no other branch calls the manager.
                                        manager.startProcess(backProcess)
                                    } else {
                                        LogUtils().d("API処理失敗: errorCode = " + result.data!!.errorCode)
                                        context.runOnUiThread {
                                            Utils.showErrorDialog(
                                                context,
                                                context.getString(R.string.common_dialog_title_connecterror),
                                                context.getString(R.string.common_dialog_message_getaccesstokenerror),
                                                context.getString(R.string.btn_close)
                                            )
                                        }
                                    }
                                }
                                // For both calls, a timeout shows the app-key error message with
                                // the timeout text passed in as its format argument, while other
                                // failures show the access-token error message.
                                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                                    LogUtils().d("タイムアウト:")
                                    context.runOnUiThread {
                                        Utils.showErrorDialog(
                                            context,
                                            context.getString(R.string.common_dialog_title_connecterror),
                                            context.getString(R.string.common_dialog_message_getappkeyerror, context.getString(R.string.common_dialog_message_timeout)),
                                            context.getString(R.string.btn_close),
                                            null
                                        )
                                    }
                                }
                                ConnectionHelper.Companion.Result.Status.FAILED -> {
                                    val code = ConnectionHelper.responseCode
                                    LogUtils().d("HTTPエラー: " + code)
                                    context.runOnUiThread {
                                        Utils.showErrorDialog(
                                            context,
                                            context.getString(R.string.common_dialog_title_connecterror),
                                            context.getString(R.string.common_dialog_message_getaccesstokenerror),
                                            context.getString(R.string.btn_close)
                                        )
                                    }
                                }
                            }
                        }.start(context, request, Constans.HEADER_PLUS.BEARER.value + result.data?.access_token)
                    }
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    context.runOnUiThread {
                        Utils.showErrorDialog(
                            context,
                            context.getString(R.string.common_dialog_title_connecterror),
                            context.getString(R.string.common_dialog_message_getappkeyerror, context.getString(R.string.common_dialog_message_timeout)),
                            context.getString(R.string.btn_close),
                            null
                        )
                    }
                }
                // Unlike the FAILED branch of start, this branch only shows a dialog: stored
                // tokens are kept and the app stays open.
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー: " + code)
                    context.runOnUiThread {
                        Utils.showErrorDialog(
                            context,
                            context.getString(R.string.common_dialog_title_connecterror),
                            context.getString(R.string.common_dialog_message_getaccesstokenerror),
                            context.getString(R.string.btn_close),
                            null
                        )
                    }
                }
            }
        }.start(context, Utils.encodeOfString(Utils.createHeader(refreshTokenRequest)), basicAuth)
    }
}
