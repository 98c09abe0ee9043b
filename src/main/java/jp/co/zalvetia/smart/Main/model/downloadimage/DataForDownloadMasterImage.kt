/*
 * Pairs a service type name with image URL lists grouped by taxi company.
 */
package jp.co.zalvetia.smart.Main.model.downloadimage

class DataForDownloadMasterImage{
    /** 種別名 */
    var serviceName = ""
    /** 画像URL(タクシー会社単位) */
    var imageUrls: ArrayList<ImageUrlsByTaxiCompanyCode> = ArrayList()
}
