/*
 * Adds a favorite location through the AddFavoriteLocation API, sending the user token from
 * SharedPreferences as a bearer header. Here the status code comes from the responseCode member of
 * the ConnectionHelper companion, not from the result object. Timeouts and non-401 codes are
 * returned through the callback. A 401 starts the token refresh process through the StartManager
 * with backProcess, and no callback follows. The context is passed to the API's start call, not to
 * its constructor.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AddFavoriteLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationResult

/** お気に入り追加API */

class AddFavoriteLocationBusinessLogic(private val manager: StartManager, private var request: AddFavoriteLocationRequest) {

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
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?,
              backProcess: Constans.PROCESS_NAME?,
              callback: (ConnectionHelper.Companion.Result<AddFavoriteLocationResult>) -> Unit
    ) {

        LogUtils().d()

        // 通常使われるユーザートークン
           var userToken = preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        //変数HEADERTOKEN　ヘッダーにセットする情報
        val headerToken: String = "${Constans.HEADER_PLUS.BEARER.value}${userToken}"

        //AddUserFavoriteLocationAPIクラスをインスタンス化&AddUserFavoriteLocationAPIの非同期処理
        val instance = AddFavoriteLocation(callback = {

            //タイムアウト処理
            // 通信中にタイムアウトした場合
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {

                // A timeout result is passed on without looking at any response code.
                callback(it)

                //API結果の応答コードを取得する
            } else {

                // This value is read from the ConnectionHelper companion, not from it, the result
                // delivered to this handler.
                val httpResponceCode = ConnectionHelper.responseCode

                LogUtils().d("responseCode: $httpResponceCode")

                //HTTPエラーコードで判定
                when (httpResponceCode) {

                    //401の場合、トークンを更新する
                    401 -> {

                        LogUtils().d("HTTPエラー: $httpResponceCode")
                        // The refresh process takes over from here. The callback receives nothing
                        // for this 401 response.
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)

                    }
                    else -> {

                        LogUtils().d("HTTPResponseCode: $httpResponceCode")
                        // Success codes and every error code other than 401 reach the caller the
                        // same way, so the caller has to tell them apart from the result.
                        callback(it)

                    }
                }
            }
        })
        //ヘッダー情報＆リクエスト情報をセット
        instance.start(context, request, headerToken)
    }
}
