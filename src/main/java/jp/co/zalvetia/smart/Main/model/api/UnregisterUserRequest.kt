package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 会員退会API(UnregisterUser)のリクエストデータ送受信クラス
 */
class UnregisterUserRequest : Serializable {

    // パラメータの詳細
    var unregisterUser : RequestUnregistUser = RequestUnregistUser()

    /** 会員退会API(UnregisterUser)リクエストボディ詳細 **/
    class RequestUnregistUser  : Serializable {

        // アプリ会社コード
        var appCompanyCode : String = ""

        // アプリ会員ID
        var appKey : String = ""

    }
}
