/*
 * Last step of the ouro date-selection chain. It hides the progress indicator and sets the order's
 * default car type. It then redraws the order and ouro prices before starting a business-area
 * check.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.view.activity.common.SelectDateTimeActivity

class SelectDateTimeOuroLauncherBusinessAreaAction(val activity: InputReservationInfoATActivity, val resultData: SelectDateTimeActivity.ResultArgs) : Function0<Unit> {
    override fun invoke() {
        Utils.dismissProgress()
        activity.initDefaultCarTypeOfOrder()
        activity.showOrder()
        activity.calcAndShowOuroPrices()
        // Passes true with the chosen date and a no-op follow-up; the !! throws when no date was
        // returned.
        activity.callIsInBusinessArea(true, resultData.selectedDateTime!!, SelectDateTimeOuroLauncherEmptyAction)
    }
}
