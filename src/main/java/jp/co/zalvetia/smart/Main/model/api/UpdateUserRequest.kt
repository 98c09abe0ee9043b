package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 会員情報更新APIのリクエストデータ送受信クラス
 */
class UpdateUserRequest : Serializable {

    // パラメータの詳細
    var updateUser : RequestUpdateUser = RequestUpdateUser()

    /** 会員情報更新リクエストデータ **/
    class RequestUpdateUser : Serializable {

        // 会員の誕生日
        var birthday : String? = null

        // 会員のemail
        var email : String? = null

        // 会員の英語名
        var englishName : String? = null

        // 会員の性別
        var gender : Int? = null

        // 会員の漢字名
        var kanjiName : String? = null

        // 会員のパスワード
        var password : String? = null

        // アプリ会社コード
        var appCompanyCode : String = ""

        // アプリ会員ID
        var appKey : String = ""

        // 乗車会員名
        var passengerName : String = ""

        // 現在の言語に対応する言語コード
        var languageCode : String = ""

    }

}
