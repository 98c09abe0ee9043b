/*
 * Opens the survey URL with an ACTION_VIEW intent started from the activity; if no app can handle
 * the URL, ActivityNotFoundException is caught and the tap has no effect.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

/**
 * タクシーアンケートのボタンのクリックリスナ
 */
class TaxiQuestionnaireClickListener(
    private val linkUrl: String,
    private val activity: TaxiOrderHistoryDetailActivity) : (View) -> Unit{

    /**
     * ボタン押下時の処理（URL遷移）
     * @param it ボタンのview
     */
    override fun invoke(it: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
