/*
 * Runs a route check through RouteCheck, using the start, end and waypoint coordinates held in the
 * request. Unlike the other business-logic classes here, it has no timeout or 401 branch. Every
 * result is logged with ConnectionHelper's responseCode and then handed to the callback unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.geocoding.RouteCheck
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckRequest
import jp.co.zalvetia.smart.Main.model.geocoding.RouteCheckResult

class RouteCheckBusinessLogic(private val manager: StartManager, private var request: RouteCheckRequest) {

    fun start(context: Context, preferences: SharedPreferences,
              nextProcess: Constans.PROCESS_NAME,
              backProcess: Constans.PROCESS_NAME?,
              callback: (Result<RouteCheckResult>) -> Unit) {

        LogUtils().d()

        var route = RouteCheck {
            val responseCode = ConnectionHelper.responseCode
            LogUtils().d("responseCode: $responseCode")

            callback(it)
        }

        // No bearer token or preferences value is sent. Only the context and the three coordinate
        // fields of the request are passed.
        route.start(context, request.stLatLng, request.edLatLng, request.wpLatLng)
    }
}
