/*
 * Shows a list of sightseeing cards in a RecyclerView, one per SightseeingCardData, by inflating
 * sightseeing_card_row and passing each item to SightseeingCardViewHolder.setData. Tapping a
 * card's add button sets the item's isClick flag, greys the button out and reports the position
 * through callbackAddButton. When a card is attached to the window, its spotsIndex is passed to
 * callbackOnViewAttachedToWindow.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.sightseeingspotslist

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData

class SightseeingCardAdapter()  : RecyclerView.Adapter<SightseeingCardViewHolder>() {

    /**
     * The isClick flags written into these items last beyond a single bind, so setData can show
     * the add button as disabled again when the card scrolls back into view.
     */
    private var listData = ArrayList<SightseeingCardData>()
    var callbackAddButton: ((Int) -> Unit)? = null
    var callbackOnViewAttachedToWindow: ((Int) -> Unit)? = null

    /**
     * Only the reference is swapped and no notify call is made here, so rows already on screen are
     * not redrawn by this call.
     */
    fun setList(array: ArrayList<SightseeingCardData>) { LogUtils().d()
        listData = array
    }

    fun getList(): ArrayList<SightseeingCardData> { LogUtils().d()
        return this.listData
    }

    override fun getItemCount(): Int { LogUtils().d()
        return this.listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SightseeingCardViewHolder { LogUtils().d()
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.sightseeing_card_row, parent, false)
        return SightseeingCardViewHolder(inflater)
    }

    override fun onBindViewHolder(holder: SightseeingCardViewHolder, position: Int) { LogUtils().d()
        holder.setData(listData[position])
        // The listener is set only if callbackAddButton is non-null when the row is bound, so a
        // callback assigned later reaches only rows bound after that.
        if (callbackAddButton != null) {
            // Mark the spot as added and disable the button before notifying
            holder.addSightseeing.setOnSingleClickListener {
                listData[position].isClick = true
                holder.addSightseeing.isEnabled = false
                holder.addSightseeing.setBackgroundResource(R.drawable.tourist_course_plus)
                callbackAddButton!!(position)
            }
        }
    }

    /**
     * Passes the spot index that setData stored, not the adapter position; a holder bound to
     * spotsIndex 3 reports 3.
     */
    override fun onViewAttachedToWindow(holder: SightseeingCardViewHolder) { LogUtils().d("Position=${holder.spotsIndex}")
        callbackOnViewAttachedToWindow?.let { it(holder.spotsIndex) } }
}
