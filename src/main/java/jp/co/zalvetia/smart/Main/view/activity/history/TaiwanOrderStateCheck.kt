/*
 * Timer task for a taxi order's detail: each invoke posts a call to getTaxiOrderHistoryDetail onto
 * the UI thread, with the order's id, FIRST_TIME, null and true.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult

/**
 * 台湾大車隊の注文状態チェック（タイマー処理）
 */
class TaiwanOrderStateCheck (
    private val  activity: TaxiOrderHistoryDetailActivity,
    private val  currOrder: GetTaxiOrderHistoryDetailResult.Order) : () -> Unit {

    /**
     * タイマー処理（UIスレッドで注文詳細を再取得）
     */
    override fun invoke() {
        LogUtils().d("台湾大車隊>状態チェック>注文詳細（タクシー）>タイマー処理>")
        // The invoking thread may not be the UI thread, so the reload is posted through
        // runOnUiThread.
        activity.runOnUiThread {
            activity.getTaxiOrderHistoryDetail(currOrder.orderId, TaxiOrderHistoryDetailActivity.GetOrderHistoryDetailStatus.FIRST_TIME, null, true)
        }
    }
}
