/*
 * A callable that moves onto the activity's UI thread, dismisses the progress indicator, then
 * opens the car selection screen.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import jp.co.zalvetia.smart.Main.controller.common.Utils

/**
 * 車種選択画面へ
 *
 */
internal class CarSelectAction(private val activity: InputHireCarTypeActivity) :
    () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            Utils.dismissProgress()
            activity.startCarSelectActivity()
        }
    }
}
