/*
 * Holds the data sent to request vehicle positions: one request object with the company code, app
 * key, order ID and a list of cars, each wrapping a CarObject with its company code and radio
 * number. All strings start empty and the list starts empty.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 車両位置情報リクエストの送信データクラス
 */
class GetCarInfoReqRequest: Serializable {
    /** 車両位置情報のデータ */
    var getCarInfoRequest: GetCarInfoReqRequestObject = GetCarInfoReqRequestObject()

    /**
     * 車両位置情報のデータ
     */
    class GetCarInfoReqRequestObject : Serializable {
        /** APP用識別事業者コード */
        var appCompanyCode: String = ""
        /** アプリキー */
        var appKey: String = ""
        /** 配車リクエストID */
        var orderId: String = ""
        /** 配車車両情報のリスト */
        var cars: List<Car> = listOf()
    }

    /**
     * 配車車両情報
     */
    class Car: Serializable {
        /**
         * Starts as an empty CarObject, so a new Car never holds a null car.
         */
        var car: CarObject = CarObject()
    }

    /**
     * 配車車両情報オブジェクト
     */
    class CarObject: Serializable {
        /** 配車した車両事業者コード */
        var companyCode: String = ""
        /** 配車した車番号 */
        var radioNo: String = ""
    }
}
