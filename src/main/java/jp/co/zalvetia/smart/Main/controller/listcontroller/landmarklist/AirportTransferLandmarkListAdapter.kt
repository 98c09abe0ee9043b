/*
 * Feeds an ExpandableListView from a list of landmark lists, where each inner list is one group
 * and its elements are that group's rows. The count and lookup methods index straight into
 * typeList. getGroupView and getChildView inflate a row, or reuse one, and fill it in. Each group
 * header is labelled from the first landmark in its inner list. The header's colours and
 * plus/minus icon are chosen by matching typeName against four fixed strings.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult

/**
 * 空港送迎
 * ListVIewの為のAdapter
 */
class AirportTransferLandmarkListAdapter(context: Context, type: ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>>, name: String) : BaseExpandableListAdapter() {

     /**
      * Used to reach the layout inflater and colour resources; the view methods dereference it
      * with !!, so it must stay non-null while the list is shown.
      */
     var context: Context? = null
     /**
      * Outer index is groupPosition, inner index is childPosition; e.g. [[a, b], [c]] gives two
      * groups with 2 and 1 children. init stores the caller's list reference itself, so later
      * changes the caller makes to it are seen by these methods.
      */
     var typeList: ArrayList<ArrayList<GetLandmarksForAirportTransferResult.Landmark>>? = null
     /**
      * Compared exactly against "AirportTransfer", "SightseeingHire", "OtherHire" and "GolfPack"
      * in getGroupView; any other value skips the colour and icon setup.
      */
     var typeName: String? = null

    init {
        this.context = context
        this.typeList = type
        this.typeName = name
    }

    //グループを格納しているリストを取得
    override fun getGroup(groupPosition: Int): Any {
        LogUtils().d("getGroup: " + this.typeList!![groupPosition])
        return this.typeList!![groupPosition]
    }

    //子要素の数を取得
    override fun getChildrenCount(groupPosition: Int): Int {
        LogUtils().d("getChildrenCount: " + this.typeList!![groupPosition].size)
        return this.typeList!![groupPosition].size
    }

    //グループの要素を取得
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        LogUtils().d("getChild: " + this.typeList!![groupPosition][childPosition])
        return this.typeList!![groupPosition][childPosition]
    }

    //グループインデックスを取得
    override fun getGroupId(groupPosition: Int): Long {
        LogUtils().d("getGroupId: ")
        // The id is just the position; hasStableIds returns false, so ids need not survive changes
        // to typeList.
        return groupPosition.toLong()
    }

    //子要素のインデックスを取得
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        LogUtils().d("getChildId: ")
        // The id is the position within its group only, so children of different groups share ids,
        // e.g. (0,1) and (1,1) both give 1.
        return childPosition.toLong()
    }

    //グループの要素の数を取得
    override fun getGroupCount(): Int {
        LogUtils().d("getGroupCount: " + this.typeList!!.size)
        return this.typeList!!.size
    }

    //各グループの子要素が固定値か判定
    override fun hasStableIds(): Boolean {
        LogUtils().d("hasStableIds: ")
        return false
    }

    //グループの表示を行うView
    override fun getGroupView(groupPosition: Int,
                              isExpanded: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {
        LogUtils().d(this.typeName.toString())

        // When convertView is non-null it is a recycled row, and it keeps the colours and icon
        // from its last binding unless a branch below overwrites them.
        var view = convertView

        if (view == null) {
            val inflater = this.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // attachToRoot is false so the list, not the inflater, adds the row to parent, while
            // parent still supplies the layout params.
            view = inflater.inflate(R.layout.landmark_select_row, parent, false)
        }

        val landMarkText = view!!.findViewById(R.id.landmarkText) as TextView
        // Sets the header text colour and background per type; with no match the row keeps
        // whatever the layout or an earlier binding gave it.
        when (typeName) {
            "AirportTransfer" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_8578C6))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_E7E4F4))
            }
            "SightseeingHire" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_EB6D80))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_FBE2E6))
            }
            "OtherHire" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_00B7DB))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1F8))
            }
            "GolfPack" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_00BA90))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1E9))
            }
        }
        // The label is the subtype name of the group's first landmark, so every inner list needs
        // at least one element; a null name shows その他.
        if (this.typeList!![groupPosition][0].landmarkSubtypeName == null)
        { landMarkText.text = "その他" } else  landMarkText.text = this.typeList!![groupPosition][0].landmarkSubtypeName


        val landMarkImage = view.findViewById(R.id.landmarkImage) as ImageView

        // isExpanded chooses a minus icon for an open group and a plus icon for a closed one, in
        // the same colour family as the header.
        if (isExpanded) {
            when (typeName) {
                "AirportTransfer" -> landMarkImage.setImageResource(R.drawable.submenu_minus_purple)
                "SightseeingHire" -> landMarkImage.setImageResource(R.drawable.submenu_minus_red)
                "OtherHire" -> landMarkImage.setImageResource(R.drawable.submenu_minus_blue)
                "GolfPack" -> landMarkImage.setImageResource(R.drawable.submenu_minus_green)
            }
        } else {
            when (typeName) {
                "AirportTransfer" -> landMarkImage.setImageResource(R.drawable.submenu_plus_purple)
                "SightseeingHire" -> landMarkImage.setImageResource(R.drawable.submenu_plus_red)
                "OtherHire" -> landMarkImage.setImageResource(R.drawable.submenu_plus_blue)
                "GolfPack" -> landMarkImage.setImageResource(R.drawable.submenu_plus_green)
            }
        }

        return view
    }

    //子要素のView
    override fun getChildView(groupPosition: Int,
                              childPosition: Int,
                              isLastChild: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {
        LogUtils().d()

        var view = convertView

        if (view == null) {
            val inflater = this.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Child rows use their own layout, and only its airportText view is filled.
            view = inflater.inflate(R.layout.airport_select_row, parent, false)
        }

        val airportText = view!!.findViewById(R.id.airportText) as TextView
        // Shows the landmark's displayName; getChild returns the same object for this position.
        airportText.text = this.typeList!![groupPosition][childPosition].displayName

        return view
    }

    //指定した位置の子要素を選択可能に設定
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        LogUtils().d("isChildSelectable: ")
        // Every child row is selectable, so a child-click listener on the list fires for any
        // landmark.
        return true
    }

}
