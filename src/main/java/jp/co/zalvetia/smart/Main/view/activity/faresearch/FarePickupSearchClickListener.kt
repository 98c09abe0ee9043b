/*
 * Click handler that turns the pickup search box's text into a location-by-address request. Blank
 * input returns at once and sends nothing. Otherwise it hides the keyboard first, then fills the
 * request from stored preferences, the activity's current location and the language code. It shows
 * a progress dialog and starts GetLocationByAddressManager, whose FarePickupLocationCallback
 * closes the dialog and hands the result to the activity.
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

internal class FarePickupSearchClickListener(val searchBox: TextView, private val activity: FarePickupLocationActivity) : (View) -> Unit{
    override fun invoke(view: View) {
        // isBlank also covers empty text, so whitespace-only input returns before the keyboard is
        // touched.
        if (null == searchBox.text || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        //入力されたテキストからキーボート横隠し
        val inputMethodManager: InputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchBox.windowToken, 0)

        val sharedPref: SharedPreferences = activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = Utils.getAppKey(sharedPref)
        // nowLocation may be null, in which case null lat and lon are passed on to
        // getTaiwanCompanyCode.
        request.getLocationByAddress.taxiCompanyCode = Utils.getTaiwanCompanyCode(activity, activity.nowLocation?.lat, activity.nowLocation?.lon)
        request.getLocationByAddress.searchWord = searchBox.text.toString()
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        Utils.showProgress(activity, activity.layoutInflater, activity.getString(R.string.search_go))

        // The same preferences object that supplied the app key goes to the manager, and the
        // callback returns the result to this activity.
        val manager = GetLocationByAddressManager(activity, sharedPref, request, FarePickupLocationCallback(activity))
        manager.start()
    }
}
