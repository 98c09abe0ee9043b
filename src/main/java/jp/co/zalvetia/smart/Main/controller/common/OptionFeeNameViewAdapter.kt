/*
 * Shows a RecyclerView list of option names, one option_fare_row per entry in options, with the
 * row's text set to that entry's title. The list is read on every bind and count, so a change to
 * it shows only after the adapter is notified.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class OptionFeeNameViewAdapter(private val context: Context, private val options : List<OptionalFeeName>) : RecyclerView.Adapter<OptionFeeNameViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // LayoutInflater で xml を読み込ませて View化 し、ViewHolderのコンストラクタの引数に渡す
        LogUtils().d()
        val view = LayoutInflater.from(parent.context).inflate(R.layout.option_fare_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")
        val title = options[position].title
        holder.textView.text = title
        // Every bind hides the row's fee field, because a recycled view keeps whatever visibility
        // it had before.
        holder.feeTextView.visibility = View.GONE
    }

    override fun getItemCount() : Int{
        return options.size
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The !! makes a row layout missing either id fail when the holder is created rather than
         * at bind time.
         */
        val textView = v.findViewById<TextView>(R.id.optionText)!!
        val feeTextView = v.findViewById<TextView>(R.id.optionalFee)!!
    }

    class OptionalFeeName{
         var title = ""
    }
}
