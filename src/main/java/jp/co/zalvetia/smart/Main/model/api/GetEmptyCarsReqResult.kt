/*
 * Decoded reply of the empty-car search request. Its response holds the searchingRequestsID to
 * pass to the result-fetching request.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * searchingRequestsID stays -1 when the reply lacks it, and response is null when there is no
 * response object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetEmptyCarsReqResult : CommonArgs.ResponseArgs()
{
    // レスポンスオブジェクト
    var response: GetEmptyCarsReqResultObject? = null

    // 空車検索(リクエスト)
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetEmptyCarsReqResultObject
    {
        // 空車検索リクエストID
        var searchingRequestsID: Int = -1
    }
}
