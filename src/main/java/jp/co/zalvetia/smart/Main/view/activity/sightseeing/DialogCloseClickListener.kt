/*
 * Function-object click handler that dismisses the dialog it was built with, whichever view was
 * clicked.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Dialog
import android.view.View

/**
 * ダイアログ閉じる
 * @param dialog ダイアログ
 */
internal class DialogCloseClickListener(
    private val dialog: Dialog
) : (
    View
) -> Unit {
    override fun invoke(
        view: View
    ) {
        dialog.dismiss()
    }
}
