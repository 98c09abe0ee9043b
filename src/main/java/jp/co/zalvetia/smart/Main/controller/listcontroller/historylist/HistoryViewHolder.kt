/*
 * Holds the four text views of one history row. They are looked up once when the holder is
 * created, so binding only sets their text and color.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historylist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R

class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var orderStatusText: TextView = this.itemView.findViewById(R.id.orderStatus)

    var orderDataTimeText: TextView = this.itemView.findViewById(R.id.orderDataTime)

    var desiredDataTimeText: TextView = this.itemView.findViewById(R.id.desiredDataTime)

    var pickupLocationText: TextView = this.itemView.findViewById(R.id.pickupLocation)
}
