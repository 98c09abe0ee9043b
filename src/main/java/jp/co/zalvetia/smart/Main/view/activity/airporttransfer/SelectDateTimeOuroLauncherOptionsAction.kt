/*
 * First step of the ouro date-selection chain: it fetches airport transfer options for the chosen
 * date time. It then runs the airport spot action, which leads on to the business-area action.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class SelectDateTimeOuroLauncherOptionsAction(val activity: InputReservationInfoATActivity, val resultData: SelectDateTimeActivity.ResultArgs) : Function0<Unit> {
    override fun invoke() {
        activity.getAirportTransferOptions(resultData.selectedDateTime!!, SelectDateTimeOuroLauncherAirportSpotAction(activity, resultData))
    }
}
