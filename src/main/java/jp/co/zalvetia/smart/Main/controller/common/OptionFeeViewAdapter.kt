/*
 * Shows a list of optional fees in a RecyclerView, one option_fare_row row per OptionalFee, read
 * by position from the list passed in. Binding writes the title, then turns the fee into text. A
 * null fee shows a fixed label instead of an amount. Otherwise the amount gets thousands grouping
 * and is joined with a yen string resource, and the way it is joined depends on whether the order
 * type is OTHER_HIRE.
 */
package jp.co.zalvetia.smart.Main.controller.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils

class OptionFeeViewAdapter(private val context: Context, private val options: List<OptionalFee>) :
    RecyclerView.Adapter<OptionFeeViewAdapter.ViewHolder>() {

    /**
     * Looks up the two text views once per inflated row, so binding a recycled row does not repeat
     * findViewById.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textView: TextView = v.findViewById(R.id.optionText)
        val feeTextView: TextView = v.findViewById(R.id.optionalFee)
    }

    /**
     * Mutable data holder for one row; a null fee means the row has no fixed amount.
     */
    class OptionalFee {
        var title: String = ""
        var fee: Int? = null
        var orderType: Constans.HISTORY_ORDER_TYPE? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        // create a new view
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.option_fare_row, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")
        val option = options[position]

        val titleStr = option.title
        holder.textView.text = titleStr

        // A null fee skips number formatting, so the casts below only run on non-null values.
        if (option.fee == null) {
            holder.feeTextView.text = "別途"
        } else {
            // OTHER_HIRE passes the grouped amount into lbl_yen_space as a format argument, while
            // other types append text_yen after the number. For example, 12345 becomes 12,345
            // under a locale that groups with commas.
            if (option.orderType == Constans.HISTORY_ORDER_TYPE.OTHER_HIRE) {
                val fee = option.fee as Int
                val countAmount = String.format("%,d", fee)
                holder.feeTextView.text = context.getString(R.string.lbl_yen_space, countAmount)
            } else {
                val fee = option.fee as Int
                val countAmount = String.format("%,d", fee)
                holder.feeTextView.text = "$countAmount${context.getString(R.string.text_yen)}"
            }
        }
    }

    override fun getItemCount(): Int {
        return options.size
    }
}
