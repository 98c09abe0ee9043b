package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 車両位置結果リクエストの結果クラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GetCarInfoRsltResult: CommonArgs.ResponseArgs() {
    /** 車両位置結果リクエストのデータ */
    var response: GetCarInfoRsltResponseObject? = null

    /**
     * 車両位置結果リクエストのデータ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class GetCarInfoRsltResponseObject {
        /** リクエスト状態 */
        var requestStatus: Int = -1
        /** 配車された車のリスト */
        var cars: List<Car>? = null
    }

    /**
     * 配車車両のデータ
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class Car {
        /** 配車車両の車両情報 */
        var car: CarObject = CarObject()
    }

    /**
     * 配車車両の車両情報
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    class CarObject {
        /** 車両の連絡先TEL */
        var carTel: String? = null
        /** ナンバープレート(上) */
        var plateNoUpper: String? = null
        /** ナンバープレート(下) */
        var plateNoLowwer: String? = null
        /** 位置情報タイムスタンプ */
        var timestamp: String = ""
        /**  車両事業者コード */
        var companyCode: String = ""
        /** 無線番号 */
        var radioNo: String = ""
        /** 車向き 単位：度 */
        var directionDegree: Int? = null
        /** 車両状況 */
        var carStatus: Int = -1
        /** 車両位置 */
        var carPoint: Location = Location()
    }
}
