/*
 * Gives all three TextWatcher callbacks empty default bodies, so an implementer overrides only the
 * one it needs, such as afterTextChanged.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.text.Editable
import android.text.TextWatcher

interface CustomTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(text: Editable?) {
    }
}
