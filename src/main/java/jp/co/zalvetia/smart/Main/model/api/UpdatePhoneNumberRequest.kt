package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 電話番号登録APIのリクエストデータ送受信クラス
 */
class UpdatePhoneNumberRequest : Serializable {

    // パラメータの詳細
    var updatePhoneNumber : updateRequest = updateRequest()

    /** 電話番号登録APIリクエスト内容 **/
    class updateRequest : Serializable {

        // アプリ会社コード
        var appCompanyCode : String = ""

        // アプリ会員ID
        var appKey : String = ""

        // 国際電話コード
        var phoneCountryCode : String = ""

        // 電話番号（国際電話コードはつけない）
        var phoneNumber : String = ""

        // 現在の言語に対応する言語コード
        var languageCode : String = ""

    }

}
