/*
 * Binds address-search results to a RecyclerView. Each row shows either a name with the address
 * beneath it, or the address alone. Row clicks are reported with their position to a registered
 * listener. Both the list and the listener must be set before the RecyclerView counts rows or a
 * row is clicked.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult

class SearchResultLocationListAdapter : RecyclerView.Adapter<SearchResultLocationViewHolder>() {

    /**
     * A click before setOnItemClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnItemClickListener

    var locationList: List<GetLocationByAddressResult.LocationList>? = null

    fun setList(locationList: List<GetLocationByAddressResult.LocationList>) {
        LogUtils().d("setList: ")
        // Only the reference is stored here.
        this.locationList = locationList
    }

    override fun getItemCount(): Int {
        LogUtils().d("getItemCount: ")
        // The !! throws if the count is requested before setList has run.
        return locationList!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultLocationViewHolder {
        LogUtils().d()
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.select_search_result_location_row, parent, false)
        return SearchResultLocationViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: SearchResultLocationViewHolder,
        position: Int
    ) {
        LogUtils().d("onBindViewHolder: ")
        if (locationList!![position].name != null) {
            holder.topText.text = locationList!![position].name
            holder.bottomText.text = locationList!![position].address
            // Set VISIBLE explicitly, since a recycled holder may have been hidden by the
            // address-only branch.
            holder.bottomText.visibility = View.VISIBLE
        } else {
            holder.topText.text = locationList!![position].address
            holder.bottomText.visibility = View.GONE
        }

        holder.itemView.setOnSingleClickListener {
            // position is captured at bind time, so the listener receives the position from the
            // holder's last bind.
            listener.onItemClickListener(it, position)
        }
    }

    fun setOnItemClickListener(l: OnItemClickListener) {
        LogUtils().d("setOnItemClickListener: ")
        listener = l
    }
}
