/*
 * Feeds an ExpandableListView with hire-order landmarks grouped by subtype. The constructor splits
 * the flat landmark list once into per-subtype groups, in the order each subtype first appears,
 * and every group and child lookup indexes that nested list by position. getGroupView colours each
 * header by the hire type name, labels it with the subtype name and swaps a plus or minus icon
 * with the expanded state, while landmarks without a subtype form one group that is expanded and
 * has no icon. Child rows show each landmark's display name.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult

class HireOrderLandmarkListAdapter(
    context: Context,
    type: List<GetLandmarksForHireOrderResult.Landmarks>,
    name: String
) :
    BaseExpandableListAdapter() {

    /**
     * Nullable but dereferenced with !! whenever rows are inflated or coloured, so it must stay
     * set while the list is shown.
     */
    var context: Context? = context
    /**
     * Outer index is the group position, inner index the child position. It is built once in init
     * from fresh lists, so later changes to the constructor's list are not seen here; every inner
     * list holds at least one landmark, which getGroupView relies on when it reads element 0.
     */
    var typeList: ArrayList<ArrayList<GetLandmarksForHireOrderResult.Landmarks>>? = null
    /**
     * Picks the header colours and icons; only "AirportTransfer", "SightseeingHire", "OtherHire"
     * and "GolfPack" are matched, and any other value leaves the layout's own colours and icon.
     */
    var typeName: String? = null

    init {
        this.typeList = extractSubTypes(type)
        this.typeName = name
    }

    companion object {
        /**
         * Map key used for landmarks whose subtype id is null; a landmark whose real subtype id is
         * -1 falls into the same group.
         */
        const val SUB_TYPE_ID_FOR_NULL = -1;
    }

    override fun getGroupCount(): Int {
        LogUtils().d(typeList!!.size.toString())
        return typeList!!.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        LogUtils().d("${typeList!![groupPosition].size}")
        return typeList!![groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        LogUtils().d("${typeList!![groupPosition]}")
        return typeList!![groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        LogUtils().d("${typeList!![groupPosition][childPosition]}")
        return typeList!![groupPosition][childPosition]
    }

    /**
     * Ids are just positions and hasStableIds reports false, so they identify a row only until the
     * data changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        LogUtils().d()
        return groupPosition.toLong()
    }

    /**
     * The landmark of a child row, typed; getChild returns the same object as Any.
     */
    fun getLandmark(groupPosition: Int, childPosition: Int): GetLandmarksForHireOrderResult.Landmarks {
        return typeList!![groupPosition][childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        LogUtils().d()
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        LogUtils().d()
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        LogUtils().d("${typeName}")
        // convertView is a row the list is recycling; it is reused when given and inflated only
        // when null.
        var subTypeItem = convertView
        val isOther: Boolean
        if (subTypeItem == null) {
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            subTypeItem = inflater.inflate(R.layout.landmark_select_row, parent, false)
        }
        val landmarkText = subTypeItem!!.findViewById<TextView>(R.id.landmarkText)
        when (typeName) {
            "AirportTransfer" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_8578C6, context!!.theme))
                subTypeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_E7E4F4, context!!.theme))
            }
            "SightseeingHire" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_EB6D80, context!!.theme))
                subTypeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_FBE2E6, context!!.theme))
            }
            "OtherHire" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_00B7DB, context!!.theme))
                subTypeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1F8, context!!.theme))
            }
            "GolfPack" -> {
                landmarkText.setTextColor(context!!.resources.getColor(R.color.color_00BA90, context!!.theme))
                subTypeItem.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1E9, context!!.theme))

            }
        }
        // Landmarks without a subtype are shown as "other", expanded and without an expand icon
        if (typeList!![groupPosition][0].landmarkSubtypeName == null) {
            landmarkText.text = context!!.getString(R.string.text_tag_landmark_other)
            (parent as ExpandableListView).expandGroup(groupPosition)
            isOther = true
        } else {
            // All landmarks in a group share one subtype id, and element 0 always exists, so the
            // first landmark supplies the label.
            landmarkText.text = typeList!![groupPosition][0].landmarkSubtypeName
            isOther = false
        }

        val landmarkImage = subTypeItem.findViewById<ImageView>(R.id.landmarkImage)
        if (isOther){
            // Clearing the drawable matters for recycled rows, which may still show a plus or
            // minus icon from another group.
            landmarkImage.setImageDrawable(null)
        }else if (isExpanded) {
            when (typeName) {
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
        } else {
            when (typeName) {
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
        return subTypeItem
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
        landmarkType.text = typeList!![groupPosition][childPosition].displayName
        return typeItem
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        LogUtils().d()
        return true
    }


    // Groups landmarks by subtype id in first-seen order; landmarks without a subtype share SUB_TYPE_ID_FOR_NULL
    private fun extractSubTypes(landmarkList: List<GetLandmarksForHireOrderResult.Landmarks>): ArrayList<ArrayList<GetLandmarksForHireOrderResult.Landmarks>> {
        LogUtils().d()
        // LinkedHashMap keeps insertion order, so groups appear in the order their subtype first
        // occurs; for example, landmarks a, b, c, d with subtype ids 3, null, 3, 5 give the groups
        // [a, c], [b], [d].
        val subTypeGroups = LinkedHashMap<Int, ArrayList<GetLandmarksForHireOrderResult.Landmarks>>()
        for (landmarks in landmarkList) {
            val subtypeId = landmarks.landmarkSubtypeId ?: SUB_TYPE_ID_FOR_NULL
            if (!subTypeGroups.containsKey(subtypeId)) {
                subTypeGroups[subtypeId] = ArrayList<GetLandmarksForHireOrderResult.Landmarks>()
            }
            subTypeGroups[subtypeId]!!.add(landmarks)
        }


        // Copies the map values into an indexable list, because the adapter looks groups up by
        // position.
        val subTypes = ArrayList<ArrayList<GetLandmarksForHireOrderResult.Landmarks>>()
        subTypeGroups.values.forEach { subType ->
            subTypes.add(subType)
        }
        return subTypes
    }
}
