/*
 * Feeds an ExpandableListView with landmark locations as groups and each location's landmarks as
 * children, both addressed by list position. The caller's list is kept as given, without any
 * regrouping. Group headers take their colours and plus or minus icon from the hire type name and
 * their label from the location's type name, while child rows show the landmark name. Every group
 * here gets an expand icon, and the adapter itself never opens a group.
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
import jp.co.zalvetia.smart.Main.model.api.LandmarkResult

class LandmarkListAdapter(context: Context,type :ArrayList<LandmarkResult.LandmarkLocation>,name:String) :
    BaseExpandableListAdapter(){

    /**
     * Nullable but dereferenced with !! whenever rows are inflated or coloured.
     */
    var context: Context? = context
    /**
     * Holds the caller's list itself, not a copy, so changes to it show up the next time the
     * adapter is queried.
     */
    var typeList : ArrayList<LandmarkResult.LandmarkLocation>? = null
    /**
     * Only the four hire type names matched in getGroupView change colours and icons; any other
     * name leaves the layout's defaults.
     */
    var typeName : String? = null

    init {
        this.typeList = type
        this.typeName = name
    }

    override fun getGroupCount(): Int {
        LogUtils().d("getGroupCount: " +typeList!!.size)
        return typeList!!.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        LogUtils().d("getChildrenCount: " +typeList!![groupPosition].landmarks.size)
        return typeList!![groupPosition].landmarks.size
    }

    override fun getGroup(groupPosition: Int): Any {
        LogUtils().d("getGroup: " +typeList!![groupPosition])
        return typeList!![groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        LogUtils().d("getChild: " +typeList!![groupPosition].landmarks[childPosition].toString())
        return typeList!![groupPosition].landmarks[childPosition]
    }

    /**
     * Ids are positions and hasStableIds reports false, so they identify a row only until the data
     * changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        LogUtils().d("getGroupId: ")
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        LogUtils().d("getChildId: ")
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        LogUtils().d("hasStableIds: ")
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        LogUtils().d("${typeName}")
        // A row recycled by the list is reused; inflation happens only when none is given.
        var typeItem = convertView
        if (typeItem == null) {
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            typeItem = inflater.inflate(R.layout.landmark_select_row, parent, false)
        }
        val landmarkText = typeItem!!.findViewById<TextView>(R.id.landmarkText)
        when(typeName){
            "AirportTransfer" -> {
                // The single-argument getColor resolves the colour without a theme, unlike the
                // themed call in HireOrderLandmarkListAdapter.
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_8578C6))
                typeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_E7E4F4))
            }
            "SightseeingHire" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_EB6D80))
                typeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_FBE2E6))
            }
            "OtherHire" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_00B7DB))
                typeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1F8))
            }
            "GolfPack" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_00BA90))
                typeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1E9))

            }
        }

        landmarkText.text = typeList!![groupPosition].landmarkTypeName
        val landmarkImage = typeItem.findViewById<ImageView>(R.id.landmarkImage)
        // isExpanded is supplied by the list view; a minus icon marks an open group and a plus
        // icon a closed one.
        if(isExpanded){
            when(typeName){
                "AirportTransfer" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_minus_purple)
                }
                "SightseeingHire" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_minus_red)
                }
                "OtherHire" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_minus_blue)
                }
                "GolfPack" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_minus_green)
                }
            }
        }else{
            when(typeName){
                "AirportTransfer" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_plus_purple)
                }
                "SightseeingHire" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_plus_red)
                }
                "OtherHire" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_plus_blue)
                }
                "GolfPack" -> {
                    landmarkImage.setImageResource(R.drawable.submenu_plus_green)
                }
            }

        }
        return typeItem
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        LogUtils().d()
        var typeItem = convertView
        if (typeItem == null) {
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Child rows reuse the airport row layout and its airportText view.
            typeItem = inflater.inflate(R.layout.airport_select_row, parent, false)
        }
        val landmarkType = typeItem!!.findViewById<TextView>(R.id.airportText)
        // The cast requires every entry of landmarks to be a LandmarkResult.Landmark, otherwise
        // ClassCastException is thrown while the row is drawn.
        landmarkType.text = (typeList!![groupPosition].landmarks[childPosition] as LandmarkResult.Landmark).landmarkName
        return typeItem
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        LogUtils().d("isChildSelectable: ")
        return true
    }
}
