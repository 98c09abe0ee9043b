/*
 * Request carrying an authentication code with the company code and appKey for phone number
 * verification, nested under authPhoneNumber.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * ユーザ電話番号認証
 */
class AuthPhoneNumberRequest : Serializable {

    var authPhoneNumber: AuthPhoneNumber = AuthPhoneNumber()

    class AuthPhoneNumber : Serializable {

        /* 会社コード */
        var appCompanyCode: String = ""

        /* アプリキー */
        var appKey: String = ""

        /* 認証番号 */
        var authenticationCode: String = ""
    }

}
