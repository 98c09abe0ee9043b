/*
 * Holds one airport row and puts an airport string into its airportText view; AirportAdapter calls
 * setData on each bind.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.airportlist

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

//テキスト要素のビューホルダ
class AirportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once per holder, so rebinding only changes the text.
     */
    private val airportText: AppCompatTextView = itemView.findViewById(R.id.airportText)

    fun setData(data: String) {
        LogUtils().d("setData: $data")
        airportText.text = data
    }
}
