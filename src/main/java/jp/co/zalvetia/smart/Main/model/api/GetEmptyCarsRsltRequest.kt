/*
 * Request body for fetching the outcome of an earlier empty-car search, identified by
 * searchingRequestsID under a getEmptyCarsResult property.
 */
package jp.co.zalvetia.smart.Main.model.api

/**
 * searchingRequestsID stays -1 until it is set.
 */
class GetEmptyCarsRsltRequest
{
    // 空車検索結果取得リクエスト
    var getEmptyCarsResult = GetEmptyCarsRsltRequestObject()

    // 空車検索結果取得リクエスト
    class GetEmptyCarsRsltRequestObject
    {
        // アプリ企業コード
        var appCompanyCode: String = ""
        // アプリキー
        var appKey: String = ""
        // 空車検索リクエストID
        // [空車検索(リクエスト)]APIの結果の searchingRequestsID を指定します。
        var searchingRequestsID: Int = -1
    }
}
