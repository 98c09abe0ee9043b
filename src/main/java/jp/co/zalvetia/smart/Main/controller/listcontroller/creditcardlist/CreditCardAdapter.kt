package jp.co.zalvetia.smart.Main.controller.listcontroller.creditcardlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult

class CreditCardAdapter(private val dataSet: ArrayList<GetCreditCardResult.CreditCard>,
                        private val context: Context
) : RecyclerView.Adapter<CreditCardAdapter.ViewHolder>() {

    /**
     * Changing the mode alone redraws nothing. Rows already shown keep the old mode until they are
     * rebound.
     */
    var shownType = Constans.CREDITCARD_MODE.SELECT.value
    /**
     * Receives the card of the tapped row. The default does nothing.
     */
    var callback : (GetCreditCardResult.CreditCard) -> Unit = {}
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ViewHolder {
        // create a new view
        LogUtils().d()
        val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.creditcard_row, parent, false)

        return ViewHolder(adapterLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder:ViewHolder, position: Int) {
        // show the card at this position; the button is hidden in SHOWN mode
        LogUtils().d()
        val textView = holder.textView
        textView.text = Utils.getShownCreditCard( dataSet[position])
        // SHOWN hides the button. DELETE shows the delete label, and every other mode the select
        // label.
        holder.buttonView.visibility = if(shownType == Constans.CREDITCARD_MODE.SHOWN.value) View.GONE else View.VISIBLE
        if(shownType != Constans.CREDITCARD_MODE.SHOWN.value) {
            holder.buttonView.text = context.getString(if(shownType == Constans.CREDITCARD_MODE.DELETE.value) R.string.btn_del else R.string.btn_select)
        }

        holder.buttonView.setOnSingleClickListener {
            // The card is read from dataSet by the position bound here, at the time of the tap.
            callback(dataSet[position])
        }
    }

    // Return the size of dataSet (invoked by the layout manager)
    override fun getItemCount(): Int {
        LogUtils().d()
        return dataSet.size
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        // Provide a reference to the views for each data item
        val textView: TextView = v.findViewById(R.id.creditCardPreview)
        val buttonView: TextView = v.findViewById(R.id.creditCardButton)
    }
}
