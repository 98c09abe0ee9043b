/*
 * Request that saves a favorite location, where RequestFavorite carries the name, address and
 * Location point under addFavoriteLocation.
 */
package jp.co.zalvetia.smart.Main.model.api

import jp.co.zalvetia.smart.Main.model.api.common.Location

/**
 * お気に入り登録
 */
class AddFavoriteLocationRequest {

    var addFavoriteLocation: RequestFavorite = RequestFavorite()

    class RequestFavorite {
        // Nullable and unset by default, unlike the other fields here, which start empty.
        var pickupLocation: String? = null

        // 会社コード
        var appCompanyCode: String = ""

        // アプリキー
        var appKey: String = ""

        // 名前
        var name: String = ""

        // 住所
        var address: String = ""

        // お気に入り地点
        var favoritePoint: Location = Location()
    }
}
