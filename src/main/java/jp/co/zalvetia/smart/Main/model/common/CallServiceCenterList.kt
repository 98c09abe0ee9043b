/*
 * Holds call-center entries in memory, each pairing a company name with its phone number.
 */
package jp.co.zalvetia.smart.Main.model.common

/**
 * コールセンター一覧データクラス
 */
class CallServiceCenterList {

    var list : ArrayList<CallServiceCenterItem> = ArrayList()

    /** コールセンター一覧の項目 **/
    class CallServiceCenterItem {
        // 会社名
        var companyName : String = ""
        // 会社の電話番号
        var companyTel : String = ""
    }

}
