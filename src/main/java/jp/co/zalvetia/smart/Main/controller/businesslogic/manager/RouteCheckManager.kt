/*
 * Routes a route-search request to RouteCheckBusinessLogic and passes that logic's result straight
 * to the caller's callback. Only ROUTE_CHECK is accepted, and the request, context, preferences
 * and callback all come from the constructor, so one manager instance serves one request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RouteCheckBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckRequest
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckResult

/**
 * 経路検索のマネージャークラス
 */
class RouteCheckManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: RouteCheckRequest,
    private val callback: (ConnectionHelper.Companion.Result<RouteCheckResult>) -> Unit) :StartManager {

    /**
     * The process name received is passed on as nextProcess and backProcess is forwarded
     * unchanged, so the business logic sees the same pair this method was given.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName, backProcess: $backProcess")

        when(processName) {
            Constans.PROCESS_NAME.ROUTE_CHECK -> {
                LogUtils().d("PROCESS_NAME.ROUTE_CHECK")
                // 経路を検索する
                RouteCheckBusinessLogic(this, request).start(
                    context = context,
                    preferences = preferences,
                    nextProcess = processName,
                    backProcess = backProcess,
                    callback = callback)
            } else -> {
                // Any other process name is logged and then rejected with a NullPointerException,
                // so callers must pass ROUTE_CHECK.
                Log.e(this::class.java.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
