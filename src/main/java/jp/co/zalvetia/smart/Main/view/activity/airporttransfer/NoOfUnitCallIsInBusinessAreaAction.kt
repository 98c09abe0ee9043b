/*
 * Action that asks the activity for a business-area check on the fukuro reservation date.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

class NoOfUnitCallIsInBusinessAreaAction(val activity: InputReservationInfoATActivity) : Function0<Unit> {
    override fun invoke() {
        // When the reservation carries no fukuro order, nothing is called; the follow-up callback
        // passed is a no-op.
        if (activity.startArgs.inputExtension.withFukuroOrder) {
            activity.callIsInBusinessArea(false, activity.startArgs.inputExtension.reserveDateForFukuro, NoOfUnitEmptyAction)
        }
    }
}
