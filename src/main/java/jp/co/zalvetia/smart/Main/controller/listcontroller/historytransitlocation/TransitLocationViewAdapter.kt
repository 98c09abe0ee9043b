/*
 * Lists the transit points in an order's history detail, one row per TransitLocation. Each row
 * shows the point's address. The stay time and transit time appear only when a transit time is
 * set. The location type and order type given at construction are the same for every row, and a
 * tap passes them back to the listener with the tapped point's location.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historytransitlocation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.api.common.Location

/**
 * The list is only read by position here and is never changed.
 */
class TransitLocationViewAdapter(
    private val transitLocationList: ArrayList<TransitLocation>,
    private val locationType: Constans.HISTORY_LOCATION_TYPE,
    private val orderType: Constans.HISTORY_ORDER_TYPE,
    private val listener: TransitLocationAddressRowClickListener
) : RecyclerView.Adapter<TransitLocationViewAdapter.ViewHolder>() {
    interface TransitLocationAddressRowClickListener {
        fun selectTransitLocation(
            locationType: Constans.HISTORY_LOCATION_TYPE,
            orderType: Constans.HISTORY_ORDER_TYPE,
            locationPoint: Location
        )
    }

    override fun getItemCount(): Int {
        LogUtils().d()
        return transitLocationList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.history_detail_transit_location_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d()

        // 経由地名
        holder.transitPointText.text = transitLocationList[position].locationSet.displayAddress

        // transitMinutes alone decides whether the stay time and the transit time row are shown.
        if (transitLocationList[position].transitMinutes != null) {
            // 停車時間
            holder.stayMinutesText.visibility = View.VISIBLE
            // %,d groups digits by the default locale, so 1200 becomes "1,200分".
            holder.stayMinutesText.text = String.format("%,d分", transitLocationList[position].stayMinutes)

            // 経由時間行 非表示解除
            holder.transitPointMinutesRow.visibility = View.VISIBLE

            // 経由時間
            holder.transitPointMinutesText.text = String.format("%,d分", transitLocationList[position].transitMinutes)

        } else {
            // 停車時間 非表示
            holder.stayMinutesText.visibility = View.GONE
            // 経由時間行 非表示
            holder.transitPointMinutesRow.visibility = View.GONE
        }

        // Reports the fixed locationType and orderType together with this row's locationPoint.
        holder.transitPointRow.setOnSingleClickListener {
            listener.selectTransitLocation(
                locationType,
                orderType,
                transitLocationList[position].locationSet.locationPoint,
            )
        }
    }

    /**
     * Looks up the row's views once per inflated layout. transitPointRow is the tap target, and
     * transitPointMinutesRow is shown or hidden as a whole.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val transitPointRow: LinearLayout = v.findViewById(R.id.transitPointRow)
        val transitPointText: TextView = v.findViewById(R.id.transitPoint)
        val stayMinutesText: TextView = v.findViewById(R.id.stayMinutes)
        val transitPointMinutesText: TextView = v.findViewById(R.id.transitPointMinutes)
        val transitPointMinutesRow: LinearLayout = v.findViewById(R.id.transitPointMinutesRow)
    }

    /**
     * 経由地情報クラス
     */
    class TransitLocation {
        /**
         * 停車時間
         */
        var stayMinutes: Int? = null

        /**
         * 経由時間
         */
        var transitMinutes: Int? = null

        /**
         * 住所用地点情報
         */
        var locationSet: GetHireOrderingHistoryDetailResult.LocationSet = GetHireOrderingHistoryDetailResult.LocationSet()
    }
}
