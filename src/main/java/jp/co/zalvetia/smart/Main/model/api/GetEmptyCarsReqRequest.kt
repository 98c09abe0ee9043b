/*
 * Request body for starting an empty-car search around currentPoint, wrapped under a
 * getEmptyCarsRequest property.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.api.common.Location

/**
 * radius and maxCars start at -1 and companyCodes starts as an empty list, so any of these left
 * unset keeps that value when serialized.
 */
class GetEmptyCarsReqRequest
{
    // 空車検索リクエスト
    var getEmptyCarsRequest = GetEmptyCarsReqRequestObject()

    // 空車検索リクエスト
    class GetEmptyCarsReqRequestObject
    {
        // アプリ企業コード
        var appCompanyCode: String = ""
        // アプリキー
        var appKey: String = ""
        // 現在地
        var currentPoint: Location = Location()
        // 半径
        var radius: Int = -1
        // 最大台数
        var maxCars: Int = -1
        // 企業コードリスト
        var companyCodes = ArrayList<String>()
    }
}
