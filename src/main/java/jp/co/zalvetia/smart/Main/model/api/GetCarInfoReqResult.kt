package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 車両位置情報リクエストの結果クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetCarInfoReqResult: CommonArgs.ResponseArgs() {
    /** 車両位置情報リクエストのデータ */
    var response: GetCarInfoReqResponseObject? = null

    /**
     * 車両位置情報リクエストのデータ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetCarInfoReqResponseObject {
        /** 車両位置リクエストID */
        var taxiLocationRequestID: Int = -1
    }
}
