/*
 * Fills one sightseeing card row from a SightseeingCardData: name, an image loaded by Glide from
 * pictureUrl1, genre, address, hours, closed day, phone, a parking label, a page indicator and the
 * add button state. The adapter calls setData on each bind. It then reads spotsIndex for its
 * attach callback and addSightseeing to set the click listener. Rows are recycled, so setData sets
 * every field on each call, including both states of the button.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.sightseeingspotslist

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData

class SightseeingCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Copied from the bound item in setData and stays 0 until the first bind.
     */
    var spotsIndex = 0
    var addSightseeing: AppCompatImageView = itemView.findViewById<View>(R.id.addSightseeing) as AppCompatImageView

    fun setData(dataSightseeing: SightseeingCardData) {
        spotsIndex = dataSightseeing.spotsIndex
        (itemView.findViewById<View>(R.id.cardTitle) as AppCompatTextView).text = dataSightseeing.spots.sightseeingSpotName
        Glide.with(itemView.context).load(dataSightseeing.spots.pictureUrl1).into(itemView.findViewById<View>(R.id.sightseeingImage) as AppCompatImageView)
        (itemView.findViewById<View>(R.id.sightseeingCategory) as AppCompatTextView).text = dataSightseeing.spots.genreName
        (itemView.findViewById<View>(R.id.sightseeingAddress) as AppCompatTextView).text = dataSightseeing.spots.pref + dataSightseeing.spots.county + dataSightseeing.spots.city + dataSightseeing.spots.otherAddress + dataSightseeing.spots.buildingName
        (itemView.findViewById<View>(R.id.sightseeingSales) as AppCompatTextView).text = dataSightseeing.spots.businessHours
        (itemView.findViewById<View>(R.id.sightseeingBusinessSuspended) as AppCompatTextView).text = dataSightseeing.spots.closedDay
        (itemView.findViewById<View>(R.id.sightseeingSpotTell) as AppCompatTextView).text = dataSightseeing.spots.sightseeingSpotTell1
        val sightseeingParking = itemView.findViewById<View>(R.id.sightseeingParking) as AppCompatTextView
        if (dataSightseeing.spots.isExistParking) {
            sightseeingParking.text = Constans.IS_EXIST_PARKING.TRUE.getValue()
        } else {
            sightseeingParking.text = Constans.IS_EXIST_PARKING.FALSE.getValue()
        }
        val page = itemView.findViewById<View>(R.id.cardListPage) as AppCompatTextView
        // spotsIndex is zero-based but the page is shown one-based: with maxCount 5, index 0 shows
        // "   1 / 5 >>", index 4 shows "<< 5 / 5   " and index 2 shows "<< 3 / 5 >>".
        val spotsIndex2 = dataSightseeing.spotsIndex + 1
        // The first page gets no back marker, and a single page gets no marker at all; three
        // spaces stand in for a missing marker.
        if (spotsIndex2 == 1) {
            if (dataSightseeing.maxCount == 1) {
                page.text = "   $spotsIndex2 / ${dataSightseeing.maxCount}   "
            } else {
                page.text = "   $spotsIndex2 / ${dataSightseeing.maxCount} >>"
            }
        } else if (spotsIndex2 == dataSightseeing.maxCount) {
            page.text = "<< $spotsIndex2 / ${dataSightseeing.maxCount}   "
        } else {
            page.text = "<< $spotsIndex2 / ${dataSightseeing.maxCount} >>"
        }
        // Both branches set enabled and background, so a recycled holder does not keep the
        // previous item's button state.
        if (dataSightseeing.isClick) {
            addSightseeing.isEnabled = false
            addSightseeing.setBackgroundResource(R.drawable.tourist_course_plus)
        } else {
            addSightseeing.isEnabled = true
            addSightseeing.setBackgroundResource(R.drawable.tourist_course_plus_active)
        }
    }
}
