/*
 * Holds a location result row's two text views, looked up once at creation so each bind reuses
 * them.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R

class SearchResultLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var topText: TextView = itemView.findViewById(R.id.topText)
    var bottomText: TextView = itemView.findViewById(R.id.bottomText)
}
