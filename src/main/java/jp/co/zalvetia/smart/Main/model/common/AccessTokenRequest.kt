package jp.co.zalvetia.smart.Main.model.common

/**
 * アクセストークンAPIのリクエストデータ送受信クラス
 */
class AccessTokenRequest {

    // 認可タイプ
    var grant_type : String = ""

    // クライアントＩＤ
    var client_id : String = ""

    // クライアントシークレット
    var client_secret : String = ""

}
