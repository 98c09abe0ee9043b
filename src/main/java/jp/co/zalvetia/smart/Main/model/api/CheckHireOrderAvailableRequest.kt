/*
 * Request that asks whether a dispatch order can be accepted, sending the taxi company, order
 * type, reserve and end times, car type and car count under checkHireOrderAvailable.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 配車可能確認
 */
class CheckHireOrderAvailableRequest : Serializable {

    var checkHireOrderAvailable: CheckHireOrderAvailable = CheckHireOrderAvailable()

    /**
     * Int fields start at -1 and the date-time strings start empty, so any field left unset is
     * sent with that placeholder.
     */
    class CheckHireOrderAvailable : Serializable {

        /* 会社コード */
        var appCompanyCode: String = ""

        /* アプリキー */
        var appKey: String = ""

        /* タクシー会社コード */
        var taxiCompanyCode: String = ""

        /* オーダータイプ */
        var orderType: Int = -1

        /* 予約日時 */
        var reserveDatetime: String = ""

        /* 終了時間 */
        var endDatetime: String = ""

        /* 車種ID */
        var carTypeId: Int = -1

        /* 台数 */
        var numberCar: Int = -1
    }

}
