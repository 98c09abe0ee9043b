/*
 * Handles a tap on the destination search button. It builds a location-by-address request from the
 * search box text, the app key stored in the MKtaxi preferences and the current language code. It
 * then hides the keyboard, shows a progress dialog and starts GetLocationByAddressManager. The
 * result comes back through SelectDestinationGetLocationCallback, which closes that dialog.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest

internal class SelectDestinationSearchButtonClickListener(
    private val searchBox: TextView,
    private val activity: SelectDestinationLocationActivity
) : (View) -> Unit {
    override fun invoke(it: View) {
        // Blank or whitespace-only text ends the handler before any request is made or dialog is
        // shown, so no progress dialog is left open.
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0)
        // nothing to do if nothing input
            return

        // get shared preferences
        val sharedPreferences = activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // make request
        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = "${sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        // The text is sent as typed, without trimming, so leading or trailing spaces reach the
        // search.
        request.getLocationByAddress.searchWord = searchBox.text.toString()
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        // hide keyboard
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)

        // show process dialog
        Utils.showProgress(activity, activity.layoutInflater, activity.getString(R.string.search_go))

        // get address location
        GetLocationByAddressManager(
            activity, activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), request,
            SelectDestinationGetLocationCallback(activity)
        ).start()
    }
}
