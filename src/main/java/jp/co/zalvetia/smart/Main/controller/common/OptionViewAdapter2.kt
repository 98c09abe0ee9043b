/*
 * Shows selectable options, each with a switch, and keeps the chosen option ids in the selectedIds
 * list supplied by the caller. Binding sets each switch from that list. A tap on the title or on
 * the switch then adds or removes the id in the same list object and passes it to
 * selectedItemChangedCallback. The typeName given at construction only picks the colour of the
 * switch track.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListenerDisabled

class OptionViewAdapter2(private var options: List<OptionItem>, var selectedIds: MutableList<Int>, typeName: String) :
    RecyclerView.Adapter<OptionViewAdapter2.ViewHolder>() {
    /**
     * Filled from the constructor parameter in init; only the five names matched at the end of
     * binding change the track.
     */
    private var typeName = ""
    /**
     * Receives the same list instance the adapter mutates, not a copy.
     */
    var selectedItemChangedCallback: ((selectedOptionIds: MutableList<Int>) -> Unit)? = null

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.optionText)
        val toggle: Switch = v.findViewById(R.id.optionSwitch)
    }

    /**
     * An id of -1 is the default until the caller sets one.
     */
    class OptionItem {
        var title: String = ""
        var id: Int = -1
    }

    init {
        this.typeName = typeName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.airport_order_row, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")
        val option = options[position]

        val titleStr = option.title
        holder.textView.text = titleStr

        // Rows are recycled, so the checked state must be reset from selectedIds on every bind or
        // an old row's state would carry over.
        holder.toggle.isChecked = this.selectedIds.contains(option.id)

        //Click時の挙動を統一
        holder.textView.setOnSingleClickListenerDisabled {
            // A title tap flips the switch itself first, then applies the same add/remove rule as
            // a switch tap.
            LogUtils().d("textClick: " + holder.toggle.isChecked)
                holder.toggle.isChecked = !holder.toggle.isChecked
                // The position is read at click time, not taken from the bind-time position, so it
                // matches the row's current place in the list.
                val pos=holder.adapterPosition
                val opt = options[pos]

            // Adds only if absent and removes only if present, so the list never holds duplicates.
            // For example, checking id 5 twice leaves one 5.
            if (holder.toggle.isChecked == true){
                if (!selectedIds.contains(opt.id)) {
                    selectedIds.add(opt.id)
                }
            }
            else{
                if (selectedIds.contains(opt.id)) {
                    selectedIds.remove(opt.id)
                }
            }
                this.selectedItemChangedCallback?.invoke(this.selectedIds)


        }

        // A switch tap does not flip anything itself; it reads the switch's current checked state
        // and syncs selectedIds to it.
        holder.toggle.setOnSingleClickListenerDisabled {
            val pos=holder.adapterPosition
            val opt = options[pos]
            LogUtils().d("toggleClick: "+ holder.toggle.isChecked)
            if (holder.toggle.isChecked == true){
                if (!selectedIds.contains(opt.id)) {
                    selectedIds.add(opt.id)
                }
            }else{
                if (selectedIds.contains(opt.id)) {
                    selectedIds.remove(opt.id)
                }
            }
            this.selectedItemChangedCallback?.invoke(this.selectedIds)
        }


        // Picks the track drawable by screen type; any other name leaves the track unchanged.
        when(typeName){
            "AirportTransfer"-> holder.toggle.setTrackResource(R.drawable.switch_track_purple)
            "CallTaxi"-> holder.toggle.setTrackResource(R.drawable.switch_track_orange)
            "SightseeingHire"-> holder.toggle.setTrackResource(R.drawable.switch_track_red)
            "OtherHire"-> holder.toggle.setTrackResource(R.drawable.switch_track_blue)
            "GolfPack"-> holder.toggle.setTrackResource(R.drawable.switch_track_green)
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }
}
