package jp.co.zalvetia.smart.Main.model.api

/**
 * 車両位置結果リクエストの送信データクラス
 */
class GetCarInfoRsltRequest {
    /** 車両位置結果リクエストのデータ */
    var getCarInfoResult: GetCarInfoRsltRequestObject = GetCarInfoRsltRequestObject()

    /**
     * 車両位置結果リクエストのデータ
     */
    class GetCarInfoRsltRequestObject {
        /** APP用識別事業者コード */
        var appCompanyCode: String = ""
        /** アプリキー */
        var appKey: String = ""
        /** 車両位置リクエストID */
        var taxiLocationRequestID: Int = -1
    }
}
