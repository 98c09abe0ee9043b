/*
 * Holds the views of one car-info row, looked up once per inflated view so the adapter can rebind
 * the row without searching again. The fields fall into groups: the number and status, the radio
 * number with its label and edit icon, the phone row, the car-type row, and the current-location
 * button.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R

class HistoryCarInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var numberCarText: TextView = itemView.findViewById(R.id.numberCarText)
    var carStatusText: TextView = itemView.findViewById(R.id.carStatus)

    var radioNoLabel: TextView = itemView.findViewById(R.id.radioNoLabel)
    var radioNoText: TextView = itemView.findViewById(R.id.radioNo)
    var radioNoEdit: ImageView = itemView.findViewById(R.id.radioNoEdit)

    /**
     * The adapter makes this whole row the tap target for calling the car, and hides it for Taiwan
     * immediate-dispatch orders.
     */
    var carTellRow: LinearLayout = itemView.findViewById(R.id.carTellRow)
    var carTellText: TextView = itemView.findViewById(R.id.carTell)
    var carTellEdit: ImageView = itemView.findViewById(R.id.carTellEdit)

    var carTypeRow: LinearLayout = itemView.findViewById(R.id.carTypeRow)
    var carTypeText: TextView = itemView.findViewById(R.id.carType)
    var carTypeEdit: ImageView = itemView.findViewById(R.id.carTypeEdit)
    var currentTaxiLocationButton: LinearLayout = itemView.findViewById(R.id.currentTaxiLocationButton)
}
