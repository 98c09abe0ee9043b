/*
 * Adapts the activity's fukuro flight-info check to a plain function type. Each result passed to
 * invoke is forwarded unchanged to checkFlightInfoFukuroCallback on the held activity.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult

class FlightInfoFukuroResultCallback(val activity: InputReservationInfoATActivity) : Function1<ConnectionHelper2.Companion.Result<GetFlightInfoResult>, Unit> {
    override fun invoke(result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) {
        activity.checkFlightInfoFukuroCallback(result)
    }
}
