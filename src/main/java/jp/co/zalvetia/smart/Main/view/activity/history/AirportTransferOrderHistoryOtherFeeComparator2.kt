/*
 * Orders other-fee entries from the highest otherFeeType to the lowest.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import java.util.Comparator

import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult

import kotlin.comparisons.compareValues

/** 空港送迎申し込み履歴詳細画面OtherFeeのComparator */
class AirportTransferOrderHistoryOtherFeeComparator2<T> : Comparator<GetAirportTransferOrderHistoryDetailResult.OtherFees> {
    /**
     * otherFeeTypeの降順
     */
    override fun compare(first: GetAirportTransferOrderHistoryDetailResult.OtherFees, second: GetAirportTransferOrderHistoryDetailResult.OtherFees): Int {
        // Putting second before first inverts the natural order, for example placing type 5 ahead
        // of type 2, and null types go last.
        return compareValues(second.otherFeeType, first.otherFeeType)
    }
}
