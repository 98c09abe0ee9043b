/*
 * Final step of the spot lookup chain. It closes the progress indicator, sets the order's default
 * car type, then opens the reservation input screen.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.controller.common.Utils

/**
 * エリアのスポットが取れた後に実行されるアクション。
 * [InBusinessAreaSpotLookupAction]で使用するために定義。
 */
class InBusinessAreaSpotLoadedAction(private val activity: SelectAirportTransferLocationActivity)
    : Function0<Unit> {
    override fun invoke() {
        Utils.dismissProgress()
        activity.initDefaultCarTypeOfOrder()
        activity.startInputReservationInfoATActivity()
    }
}
