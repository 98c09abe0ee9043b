package jp.co.zalvetia.smart.Main.model.database

/**
 * Every field defaults to an empty string, so an unset value cannot be told apart from a stored
 * empty one.
 */
class UserInfoDto {
    /** 認証キー */
    var appKey = ""

    /** 電話番号 */
    var tel = ""

    var name = ""

    /** メールアドレス */
    var email = ""

    /** ルールバージョン */
    var ruleVer = ""

    /** 同意フラグ */
    var ruleAgr = ""

    /** スタートアップページ */
    var startUpPage = ""

    /** 性別 */
    var gender = ""

    var tacpo = ""

    /** 与信フラグ */
    var credit = ""

    /** クレジットEmail */
    var creEmail = ""

    /** クレジットカード番号 */
    var cardNum = ""

    /** クレジット期限 */
    var expDate = ""

    /** 英字の名 */
    var enName = ""

    /** 漢字の名 */
    var normalName = ""
}
