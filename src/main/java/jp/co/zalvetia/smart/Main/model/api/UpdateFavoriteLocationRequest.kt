package jp.co.zalvetia.smart.Main.model.api

/**
 * お気に入り更新APIのリクエストデータ送受信クラス
 */
class UpdateFavoriteLocationRequest {

    // 送信内容
    var updateFavoriteLocation : UpdateFavoriteLocationObject = UpdateFavoriteLocationObject()

    /** お気に入り更新内容リクエストデータ **/
    class UpdateFavoriteLocationObject {

        // アプリ会社コード
        var appCompanyCode : String = ""

        // アプリ会員ID
        var appKey : String = ""

        // お気に入り情報
        var locations : ArrayList<GetFavoriteLocationResult.Favorite> = ArrayList()

    }

}
