/*
 * Response to phone number verification, whose payload holds a resultCode.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * ユーザ電話番号認証
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AuthPhoneNumberResult : CommonArgs.ResponseArgs() {

    /**
     * Null if the response object is missing.
     */
    var response: Result? = null

    /**
     * resultCode stays -1 when the server sends none.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Result {
        /*認証結果*/
        var resultCode: Int = -1
    }
}
