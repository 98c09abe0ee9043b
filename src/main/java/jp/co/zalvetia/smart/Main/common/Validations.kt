/*
 * Checks form input strings against patterns. Empty input returns isAllowedEmpty, and otherwise
 * the whole string must match.
 */
package jp.co.zalvetia.smart.Main.common

// 各種バリデションを行うクラス
class Validations {
    // 電話番号の形式チェック
    // 形式は数字11桁のみ許可
    fun isValidPhoneNumber(text: String, isAllowedEmpty: Boolean): Boolean {
        LogUtils().d()
        // Example: "09012345678" passes, while "090-1234-5678" fails because of the hyphens.
        return if(text == "") isAllowedEmpty else text.matches("^[0-9]{11}$".toRegex())
    }

    fun isValidKanaText(text: String, isAllowedEmpty: Boolean): Boolean {
        LogUtils().d()
        // Input of only spaces counts as empty here. Otherwise only full-width katakana, the long
        // vowel mark and full- or half-width spaces are accepted.
        return if(text.filterNot { it.isWhitespace() } == "") isAllowedEmpty else text.matches("([ァ-ヶ]|[ー]|　| )+".toRegex())
    }

    // メールアドレスの形式チェック
    fun isValidEmail(text: String, isAllowedEmpty: Boolean): Boolean {
        LogUtils().d()
        return if(text == "") isAllowedEmpty else text.matches("^[a-zA-Z0-9_+-]+([.a-zA-Z0-9_+-]+)*@([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]*\\.)+[a-zA-Z]{2,}$".toRegex())
    }

    // パスワードの形式チェック
    // 半角英数8文字以上 数字・大文字・小文字を含む 記号も使用可
    fun isValidPassword(text: String, isAllowedEmpty: Boolean): Boolean {
        LogUtils().d()
        // Lookaheads require a digit, a lowercase letter and an uppercase letter: "Abcdefg1"
        // passes, "abcdefg1" fails.
        return if(text == "") isAllowedEmpty else text.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[0-9a-zA-Z!\\\"#\\$%&'\\(\\)\\*\\+,-\\./:;\\<=\\>\\?@\\[\\]\\^_`\\{|\\}~]{8,}\$".toRegex())
    }

    fun isValidFlightCode(text: String, isAllowedEmpty: Boolean): Boolean {
        LogUtils().d()
        return if(text == "") isAllowedEmpty else text.matches("^[a-zA-Z0-9]+".toRegex())
    }
}
