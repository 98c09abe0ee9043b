/*
 * Handles a tap on a banner's optional button by reading the action code from the banner response.
 * It either opens the airport-transfer selection screen through the hosting activity or launches a
 * view intent for the banner's URL. A null or any other action does nothing.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetBannerResult

/**
 * Implementing the function type lets an instance be passed wherever a View click-handler lambda
 * is expected.
 */
class BannerClickListener(private val bannerResponse: GetBannerResult.ResponseBanner, private val activity: ApTopPageActivity): (View) -> Unit {
    override operator fun invoke(it:View) {
        LogUtils().d("オプションボタンクリック動作")

        //ボタンアクション取得
        val action = bannerResponse.optionalButtonAction
        val air = Constans.OPTION_ACTION.AIRPORT_TRANSFER.value
        val url = Constans.OPTION_ACTION.SHOW_URL.value
        if (action != null && action == air) {
            //空港送迎の場合:空港送迎限定画面へ遷移
            activity.startSelectAirportActivity()
        } else if (action != null && action == url) {
            //URL表示の場合:デフォルトブラウザ起動
            val urlLink = bannerResponse.optionalButtonURL
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlLink))
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
