/*
 * Middle step of the ouro date-selection chain: it fetches the airport transfer spot for the
 * chosen date time and then continues with the business-area action.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class SelectDateTimeOuroLauncherAirportSpotAction(val activity: InputReservationInfoATActivity, val resultData: SelectDateTimeActivity.ResultArgs) : Function0<Unit> {
    override fun invoke() {
        // selectedDateTime must be set, because the !! throws a NullPointerException otherwise.
        activity.getAirportTransferSpot(resultData.selectedDateTime!!, SelectDateTimeOuroLauncherBusinessAreaAction(activity, resultData))
    }
}
