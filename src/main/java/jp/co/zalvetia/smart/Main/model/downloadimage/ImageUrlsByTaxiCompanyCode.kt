/*
 * Pairs one taxiCompanyCode with its image URLs; both start empty.
 */
package jp.co.zalvetia.smart.Main.model.downloadimage

class ImageUrlsByTaxiCompanyCode {
    var taxiCompanyCode: String = ""
    var imageUrls: List<String> = listOf()
}
