package jp.co.zalvetia.smart.Main.view.activity.history

/**
 * 空港送迎申し込み履歴詳細画面
 *
 * The same screen as its round-trip sibling: it loads the order by the orderId in StartArgs into
 * activity_airport_transfer_order_history_detail, keeps the round-trip section hidden, and offers
 * cancel, car location and the questionnaire just as that screen does.
 */
class AirportTransferOrderHistoryDetailActivity : AirportTransferOrderRoundTripHistoryDetailActivity() {

    /**
     * Launch arguments. The detail screen reads them under its sibling's KEY, so both screens
     * take the same extra.
     */
    class StartArgs : AirportTransferOrderRoundTripHistoryDetailActivity.StartArgs() {

        companion object {
            const val KEY = AirportTransferOrderRoundTripHistoryDetailActivity.StartArgs.KEY
        }
    }
}
