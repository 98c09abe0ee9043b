/*
 * Shows one row per order in the list passed in, with a display status and its color, the order
 * date, the desired time and the pickup address. Rows are created here and filled in
 * onBindViewHolder. setOnItemClickListener must be called before any row is tapped. addItem
 * appends more orders and redraws the list.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historylist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult

class HistoryListAdapter(private val historyList: MutableList<GetOrderHistoryResult.Order>) :
    RecyclerView.Adapter<HistoryViewHolder>() {
    /**
     * Set in onCreateViewHolder, which runs before any onBindViewHolder, so binding can read
     * colors and strings from it.
     */
    private lateinit var context: Context

    /**
     * Stays unset until setOnItemClickListener is called, so a tap before that call throws.
     */
    private lateinit var listener: OnItemClickListener

    override fun getItemCount(): Int {
        LogUtils().d()
        return historyList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        LogUtils().d()
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.history_list_row, parent, false)

        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        LogUtils().d()

        // 表示用の配車ステータスに変換する
        val replaceDisplayOrderStatus = Utils.replaceToDisplayOrderStatusForApp(
            historyList[position].displayOrderStatus,
            historyList[position].taxiCompanyCode?: "",
            historyList[position].orderType
        )
        // The status text and its color both come from the same converted result.
        holder.orderStatusText.text = replaceDisplayOrderStatus.status
        holder.orderStatusText.setTextColor(context.getColor(replaceDisplayOrderStatus.color))

        val orderDataTime = Utils.isoToDateTimeWeekString(historyList[position].orderDate)
        holder.orderDataTimeText.text = orderDataTime
        //現在以外
        if (historyList[position].reserveDate != null) {
            // A reserved time wins. Only when reserveDate is null does the order type choose
            // between the call-now label and an empty field.
            val desiredDataTime =
                Utils.isoToDateTimeWeekString(historyList[position].reserveDate!!)
            holder.desiredDataTimeText.text = desiredDataTime
        //現在
        } else if (historyList[position].orderType == Constans.API_ITEM_ID.ITEM_ID_TAXI_NOW.value) {
            holder.desiredDataTimeText.text = context.getString(R.string.call_now)
        } else {
            // Cleared on purpose, because a recycled holder may still show an earlier row's time.
            holder.desiredDataTimeText.text = ""
        }

        holder.pickupLocationText.text = historyList[position].departure.displayAddress

        holder.itemView.setOnSingleClickListener {
            listener.onItemClickListener(it, position)
        }
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        LogUtils().d("setOnItemClickListener: ")
        listener = l
    }

    /**
     * Appends to the same list object the constructor received, then rebinds every row.
     */
    fun addItem(addHistoryList: MutableList<GetOrderHistoryResult.Order>) {
        LogUtils().d()
        historyList.addAll(addHistoryList)
        notifyDataSetChanged()
    }
}
