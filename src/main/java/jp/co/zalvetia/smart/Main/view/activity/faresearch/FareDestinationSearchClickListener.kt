/*
 * Click handler that turns the destination search box's text into a location-by-address request.
 * Blank input returns at once and sends nothing. Otherwise it fills the request from stored
 * preferences, the activity's current location and the language code, hides the keyboard, shows a
 * progress dialog and starts GetLocationByAddressManager. The dialog is closed by
 * FareDestinationLocationCallback, which hands the result back to the same activity.
 */
package jp.co.zalvetia.smart.Main.view.activity.faresearch

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest

internal class FareDestinationSearchClickListener(val searchBox: TextView, private val activity: FareDestinationLocationActivity) : (View) -> Unit{
    override fun invoke(view: View) {
        // isBlank also covers empty text, so input such as "   " returns without a request or a
        // progress dialog.
        if (null == searchBox.text || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        val sharedPref: SharedPreferences = activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = Utils.getAppKey(sharedPref)
        // nowLocation may be null, in which case null lat and lon are passed on to
        // getTaiwanCompanyCode.
        request.getLocationByAddress.taxiCompanyCode = Utils.getTaiwanCompanyCode(activity, activity.nowLocation?.lat, activity.nowLocation?.lon)
        request.getLocationByAddress.searchWord = searchBox.text.toString()
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        //入力されたテキストからキーボート横隠し
        val inputMethodManager: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)
        // This dialog stays up until FareDestinationLocationCallback dismisses it when the manager
        // reports back.
        Utils.showProgress(activity, activity.layoutInflater, activity.getString(R.string.search_go))

        // The callback holds this activity, so the result returns to the screen that started the
        // search.
        val manager = GetLocationByAddressManager(activity, activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), request, FareDestinationLocationCallback(activity))
        manager.start()
    }
}
