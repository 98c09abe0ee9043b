/*
 * Handles a tap on the pickup search button. It ignores blank input, hides the keyboard and shows
 * a progress dialog. It then calls checkSearchArea with a SelectPickupLocationCallback, through
 * which getLocationByAddress later receives the search box text.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.controller.common.Utils

internal class SelectPickupSearchButtonClickListener(
    private val searchBox: TextView,
    private val activity: SelectPickupLocationActivity
) : (View) -> Unit {
    override fun invoke(it: View) {
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0) {
            // nothing to do if nothing input
            return
        }

        // hide keyboard
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)

        // show process dialog
        Utils.showProgress(activity, activity.layoutInflater, activity.getString(R.string.search_go))

        // This listener does not dismiss the progress dialog, so it stays open after the handler
        // returns.
        activity.checkSearchArea(SelectPickupLocationCallback(activity,searchBox))
    }
}
