/*
 * Lists payment methods for selection. In-car settlement is always listed, and online credit card
 * and online tacpo are added when the settings enable them. The settings' default method gets a
 * check icon. methodAt turns a row position into a method index (0 in-car, 1 credit card, 2
 * tacpo), and getItem, getItemId and getView all go through it, so getCount and that mapping must
 * stay in step. The settings object is held by reference and read on every call.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.common.PaymentMethods

class PaymentMethodListAdapter(private val context: Context,
                               private val setting: PaymentMethodListAdapterSettings
)
    : BaseAdapter() {

    override fun getCount(): Int {
        LogUtils().d("getCount: ")
        // One row for in-car plus one for each enabled online method, giving 1 to 3 rows.
        return if (setting.onlineCreditCardSettlementEnabled && setting.onlineTacpoSettlementEnabled) {
            3
        } else if (!setting.onlineCreditCardSettlementEnabled && setting.onlineTacpoSettlementEnabled) {
            2
        } else if (setting.onlineCreditCardSettlementEnabled && !setting.onlineTacpoSettlementEnabled) {
            2
        } else {
            1
        }
    }

    override fun getItem(position: Int): Any {
        LogUtils().d("getItem: ")
        // Positions are 0 for in-car, 1 for online credit card and 2 for online tacpo; when only
        // tacpo is enabled it takes position 1. Any other position throws IllegalArgumentException.
        return when (methodAt(position)) {
            0 -> PaymentMethods.InCarSettlement
            1 -> PaymentMethods.OnlineCreditCardSettlement
            2 -> PaymentMethods.OnlineTacpoSettlement
            else -> throw IllegalArgumentException()
        }
    }

    override fun getItemId(position: Int): Long {
        // Ids come from each method's own id rather than from the row position.
        return when (methodAt(position)) {
            0 -> PaymentMethods.InCarSettlement.id.toLong()
            1 -> PaymentMethods.OnlineCreditCardSettlement.id.toLong()
            2 -> PaymentMethods.OnlineTacpoSettlement.id.toLong()
            else -> throw IllegalArgumentException()
        }
    }

    private fun methodAt(position: Int): Int {
        // Only the tacpo-only case needs a shift, because there the second row is tacpo, so
        // position 1 becomes index 2. In every other combination the enabled methods fill the
        // positions in index order.
        return if (position == 1 && !setting.onlineCreditCardSettlementEnabled && setting.onlineTacpoSettlementEnabled) 2 else position
    }

    /**
     * Returns a method index, not a row position, which is why getView compares it with
     * methodAt(position).
     */
    private fun getDefaultSelectedPosition(): Int {
        return when (setting.defaultSelectedPaymentMethod) {
            PaymentMethods.InCarSettlement -> 0
            PaymentMethods.OnlineCreditCardSettlement -> 1
            PaymentMethods.OnlineTacpoSettlement -> 2
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d("position: $position")
        val view: View =
                LayoutInflater.from(context).inflate(R.layout.select_common_list_row, null)

        val listText: AppCompatTextView = view.findViewById(R.id.airportText)
        val checkIcon : AppCompatImageView = view.findViewById(R.id.checkIcon)

        // Example: with tacpo only and tacpo as default, position 1 maps to 2, which matches, so
        // the second row is checked. A default whose method is disabled matches no row.
        if(getDefaultSelectedPosition() == methodAt(position)) {
            checkIcon.visibility = View.VISIBLE
        }

        when (methodAt(position)) {
            0 -> listText.text = context.getString(R.string.payment_method_in_car_settlement)
            1 -> listText.text = context.getString(R.string.payment_method_online_creditcard_settlement)
            2 -> listText.text = context.getString(R.string.payment_method_online_tacpo_settlement)
        }

        return view
    }

    /**
     * With the defaults left unchanged, the adapter shows a single in-car row, checked.
     */
    class PaymentMethodListAdapterSettings {
        var onlineCreditCardSettlementEnabled = false
        var onlineTacpoSettlementEnabled = false
        var defaultSelectedPaymentMethod =
                PaymentMethods.InCarSettlement
    }
}
