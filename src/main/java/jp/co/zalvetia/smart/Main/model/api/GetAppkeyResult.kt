/*
 * Result of the app key call: shared fields from CommonArgs.ResponseArgs plus a nullable response
 * that holds the app key string.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

@JsonIgnoreProperties(ignoreUnknown=true)
class GetAppkeyResult : CommonArgs.ResponseArgs() {
    // JSONレスポンスをまとめるクラスを指定
    var response: ResponseAppkey? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    class ResponseAppkey {
        var appKey: String = ""
    }
}
