/*
 * Handles the search button. When the search box holds non-blank text, it hides the soft keyboard
 * and asks the activity for a location matching that text. Otherwise the click does nothing.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/**
 * 場所指定画面の検索ボタンをクリックしたときのアクション
 *
 */
class SearchButtonOnClickAction(
    private val searchBox: TextView,
    private val activity: SelectAirportTransferLocationActivity
) : Function1<View, Unit> {
    override fun invoke(it: View) {
        // A non-blank text is also non-empty. For example, "   " is rejected by the blank check
        // alone.
        if (searchBox.text != null && !searchBox.text.isBlank() && searchBox.text.isNotEmpty()) {
            // キーボード閉じる
            val imm = activity
                .getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(searchBox.windowToken, 0)
            // 住所から位置を取得
            activity.getLocationByAddress(searchBox.text.toString())
        }
    }
}
