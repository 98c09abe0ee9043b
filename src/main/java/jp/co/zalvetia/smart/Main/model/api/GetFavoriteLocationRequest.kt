/*
 * Request body for fetching favorite locations, with app company code and key nested under
 * getFavoriteLocation.
 */
package jp.co.zalvetia.smart.Main.model.api

class GetFavoriteLocationRequest {

    var getFavoriteLocation = GetFavoriteLocationRequestObject()

    class GetFavoriteLocationRequestObject {
        var appCompanyCode = ""
        var appKey = ""
    }
}
