package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Context
import android.text.Editable
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.common.CustomTextWatcher

/**
 * 携帯電話番号入力欄のTextWatcher
 *
 * Once the field holds a complete phone number (11 digits, the form the register button accepts),
 * input is done and the soft keyboard is closed. Shorter input leaves it open.
 */
class TelEditTextWatcher(private val telEdit: EditText, private val activity: RegisterPhoneNumberActivity) : CustomTextWatcher {
    override fun afterTextChanged(text: Editable?) {
        LogUtils().d()
        if (text == null || !Validations().isValidPhoneNumber(text.toString(), false)) {
            return
        }
        // 入力完了：キーボードを閉じる
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(telEdit.windowToken, 0)
    }
}
