/*
 * Downloads images described by a GetAppMasterResult through DownLoadURLImageBusinessLogic and
 * passes the outcome to a callback that accepts a result of any type. There is no token refresh
 * step. DOWNLOAD_IMAGE is the only process name handled, and start() always uses it.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.DownLoadURLImageBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

/**
 * 画像のダウンロードを制御する
 *
 */
class DownLoadURLImageManager(
    val context: Context,
    val preferences: SharedPreferences,
    val getAppMasterResult: GetAppMasterResult,
    val callback: (ConnectionHelper.Companion.Result<*>) -> Unit
) : StartManager{

    fun start(){
        startProcess(Constans.PROCESS_NAME.DOWNLOAD_IMAGE, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        // Unlike the other managers, context goes into the logic's constructor, and start receives
        // only the preferences.
        val logic = DownLoadURLImageBusinessLogic(this, context, getAppMasterResult) // このManagerを格納
        when (processName) {
            Constans.PROCESS_NAME.DOWNLOAD_IMAGE -> {
                LogUtils().d("PROCESS_NAME.DOWNLOAD_IMAGE")
                logic.start(preferences, Constans.PROCESS_NAME.DOWNLOAD_IMAGE, null, callback)
            }
            else -> {
                // Any name other than DOWNLOAD_IMAGE is logged and then thrown as a
                // NullPointerException.
                Log.e(javaClass.simpleName, "Not NextProcess") // エラー
                throw NullPointerException()
            }
        }
    }

}
