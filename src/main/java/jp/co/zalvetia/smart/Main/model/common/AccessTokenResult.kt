package jp.co.zalvetia.smart.Main.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * アクセストークンAPIのレスポンスデータ送受信クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AccessTokenResult {

    // トークン有効時間
    var expires_in : Int = 0

    // アクセストークン
    var access_token : String = ""

    // トークンタイプ
    var token_type : String = ""

    // リフレッシュトークン
    var refresh_token : String = ""

}
