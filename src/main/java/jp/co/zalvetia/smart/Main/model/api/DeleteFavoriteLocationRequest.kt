/*
 * Request body for deleting favorite locations; the nested object sends an integer list of
 * locations with the company code and app key.
 */
package jp.co.zalvetia.smart.Main.model.api

class DeleteFavoriteLocationRequest {
    var deleteFavoriteLocation: DeleteFavoriteLocationObject = DeleteFavoriteLocationObject()

    class DeleteFavoriteLocationObject {
        var appCompanyCode: String = ""
        var appKey: String = ""
        var locations: List<Int> = emptyList()
    }
}
