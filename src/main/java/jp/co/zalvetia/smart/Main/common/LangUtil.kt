/*
 * Returns the language code "ja" whatever the device's default locale is.
 */
package jp.co.zalvetia.smart.Main.common

import java.util.Locale

class LangUtil{
    fun GetLanguageCode() : String{
        LogUtils().d()

        val locale: Locale = Locale.getDefault()
        val strLang: String = locale.getLanguage()

        return "ja"
    }
}
