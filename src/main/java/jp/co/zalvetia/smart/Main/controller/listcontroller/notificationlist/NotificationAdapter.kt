package jp.co.zalvetia.smart.Main.controller.listcontroller.notificationlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult

/**
 * The list is kept by reference; changes to it appear only after the adapter is notified.
 */
class NotificationAdapter (
    private var dataSet: ArrayList<GetNotificationListResult.NotificationItem>,
    private var context: Context
):
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Views are looked up once per holder; a missing id throws NullPointerException here,
         * since the fields are non-null.
         */
        val notificationRow: LinearLayout = v.findViewById(R.id.notificationRow)
        val notificationTitle: TextView = v.findViewById(R.id.notificationTitle)
        val notificationDatetime: TextView = v.findViewById(R.id.notificationDatetime)
        val noticeIcon: ImageView = v.findViewById(R.id.noticeIcon)
        val detailButton: ImageView = v.findViewById(R.id.detailButton)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.notification_row, parent, false)

        return ViewHolder(view)
    }

    /**
     * No-op by default. The click lambda reads this property when tapped, so assigning it after
     * binding still takes effect.
     */
    var callback: (Int) -> Unit = {}

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d()
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        holder.notificationTitle.text = dataSet[position].notificationMmessageTitle
        holder.notificationDatetime.text = Utils.isoToDateTimeWeekString(dataSet[position].updatedAt)
        // Unread items show the icon; both branches are set because holders are reused.
        holder.noticeIcon.visibility = if (!dataSet[position].isReaded) View.VISIBLE else View.GONE
        holder.notificationRow.setOnSingleClickListener {
            // position is captured at bind time and stays the old index if items move without a
            // rebind.
            callback(position)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        LogUtils().d()
        return dataSet.size
    }
}
