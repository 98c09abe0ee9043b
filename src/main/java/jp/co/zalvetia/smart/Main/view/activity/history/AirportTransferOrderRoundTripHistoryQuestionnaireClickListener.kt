package jp.co.zalvetia.smart.Main.view.activity.history

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View

import kotlin.jvm.functions.Function1

/** 空港送迎往復申し込み履歴詳細画面のアンケートボタンのOnClickListener */
class AirportTransferOrderRoundTripHistoryQuestionnaireClickListener(
    private val linkUrl: String,
    private val activity: AirportTransferOrderRoundTripHistoryDetailActivity
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        // アンケートのリンクを開く
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))
        // Throws ActivityNotFoundException when no installed app can open linkUrl; it is caught
        // and ignored.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }
}
