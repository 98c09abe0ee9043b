/*
 * Shows hire-order landmarks in an expandable list, with one group per landmark subtype and one
 * child row per landmark. The constructor groups the incoming landmarks once through
 * extractSubTypes into typeList. Every count, getter and view method then reads typeList by group
 * and child position. Group headers get their colours and plus or minus icons from typeName. When
 * callbackAddButton is set, each child row shows an add button that disables itself on click and
 * sets the landmark's isClick flag. The caller re-enables it later by passing the same landmark id
 * and row view to setEnabled.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingLandmarkData

class SightseeingLandmarkListAdapter(
    context: Context,
    type: List<GetLandmarksForHireOrderResult.Landmarks>,
    name: String
) :
    BaseExpandableListAdapter() {

    var context: Context? = context
    /**
     * Built once at construction, and the outer list order fixes the group positions. Each inner
     * list has at least one item, because a group is created only when a landmark is added to it.
     */
    var typeList: ArrayList<ArrayList<SightseeingLandmarkData>>? = extractSubTypes(type)
    var typeName: String? = name
    /**
     * Receives the tapped landmark's id and its row view. While this is null, every child row
     * hides its add button.
     */
    var callbackAddButton: ((landmarkId: Int, view: View) -> Unit)? = null

    override fun getGroupCount(): Int {
        LogUtils().d(typeList!!.size.toString())
        return typeList!!.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        LogUtils().d(typeList!![groupPosition].size.toString())
        return typeList!![groupPosition].size
    }

    override fun getGroup(groupPosition: Int): Any {
        LogUtils().d(typeList!![groupPosition].toString())
        return typeList!![groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        LogUtils().d((typeList!![groupPosition][childPosition]).toString())
        return typeList!![groupPosition][childPosition]
    }

    /**
     * Ids are just positions, so child ids repeat across groups, and hasStableIds returning true
     * holds only while typeList keeps its order.
     */
    override fun getGroupId(groupPosition: Int): Long {
        LogUtils().d()
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        LogUtils().d()
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        LogUtils().d()
        return true
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        LogUtils().d(typeName.toString())

        var view = convertView
        // LayoutInflaterの作成
        var isAirportTransferTag = false
        // A recycled header row keeps the colours and icon from its last binding, so a typeName
        // outside the four cases below leaves them as they were.
        if (view == null) {
            // ContextからLayoutInflaterを作成
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.landmark_select_row, parent, false)

        }

        // rowのレイアウトからTextViewを作成
        val text = view!!.findViewById<View>(R.id.landmarkText) as TextView

        // 文字色と背景色の設定
        when (typeName) {
            "AirportTransfer" -> {
                text.setTextColor(context!!.resources.getColor(R.color.color_8578C6, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_E7E4F4, context!!.theme))
            }
            "SightseeingHire" -> {
                text.setTextColor(context!!.resources.getColor(R.color.color_EB6D80, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_FBE2E6, context!!.theme))
            }
            "OtherHire" -> {
                text.setTextColor(context!!.resources.getColor(R.color.color_00B7DB, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1F8, context!!.theme))
            }
            "GolfPack" -> {
                text.setTextColor(context!!.resources.getColor(R.color.color_00BA90, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1E9, context!!.theme))
            }
        }

        // Index 0 always exists because extractSubTypes creates no empty group. The children of a
        // group share a subtype id, so the first child's name labels the group.
        val subTypeName = typeList!![groupPosition][0].item.landmarkSubtypeName
        // This tests the subtype name, not the id, so a landmark grouped under a real id but with
        // no name also gets the "other" label.
        if (subTypeName == null) {
            text.text = context!!.getString(R.string.text_tag_landmark_other)
            (parent as ExpandableListView).expandGroup(groupPosition)
            // Such a group is expanded every time its header is bound, so its plus or minus icon
            // is cleared below instead of shown.
            isAirportTransferTag = true
        } else {
            text.text = typeList!![groupPosition][0].item.landmarkSubtypeName
        }

        val icon = view.findViewById<View>(R.id.landmarkImage) as ImageView

        if (isAirportTransferTag){
            icon.setImageDrawable(null)
        }else{
            // An open group gets the minus icon and a closed one the plus icon, in the colour that
            // matches typeName.
            if (isExpanded) {
                when (typeName) {
                    "AirportTransfer" -> {
                        icon.setImageResource(R.drawable.submenu_minus_purple)
                    }
                    "SightseeingHire" -> {
                        icon.setImageResource(R.drawable.submenu_minus_red)
                    }
                    "OtherHire" -> {
                        icon.setImageResource(R.drawable.submenu_minus_blue)
                    }
                    "GolfPack" -> {
                        icon.setImageResource(R.drawable.submenu_minus_green)
                    }
                }
            } else {
                when (typeName) {
                    "AirportTransfer" -> {
                        icon.setImageResource(R.drawable.submenu_plus_purple)

                    }
                    "SightseeingHire" -> {
                        icon.setImageResource(R.drawable.submenu_plus_red)
                    }
                    "OtherHire" -> {
                        icon.setImageResource(R.drawable.submenu_plus_blue)
                    }
                    "GolfPack" -> {
                        icon.setImageResource(R.drawable.submenu_plus_green)
                    }
                }
            }
        }
        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {

        LogUtils().d()

        var view = convertView
        // LayoutInflaterの作成
        if (view == null) {
            // ContextからLayoutInflaterを作成
            val inflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.sightseeing_landmark_list_row, parent, false)
        }

        // rowのレイアウトからTextViewを作成
        val contentText = view!!.findViewById<View>(R.id.sslContentText) as TextView
        contentText.text = typeList!![groupPosition][childPosition].item.displayName
        // The landmark id is stored as a tag under the button-area id. setEnabled reads it to tell
        // whether this view still shows that landmark after recycling.
        view.setTag(R.id.sslAddButtonArea, typeList!![groupPosition][childPosition].item.landmarkId)
        val addButtonArea = view.findViewById<LinearLayout>(R.id.sslAddButtonArea)
        if (callbackAddButton != null) {
            addButtonArea.visibility = View.VISIBLE
            val addButton = view.findViewById<TextView>(R.id.sslAddButton)
            // The listener is attached again on every bind and captures this binding's positions,
            // so a recycled row reports the landmark it shows now.
            addButtonArea.setOnSingleClickListener {
                // Both the area and the button are disabled before the callback runs. isClick is
                // set on the data item so the disabled state survives when the row scrolls off and
                // is bound again.
                addButtonArea.isEnabled = false
                addButton.isEnabled = false
                typeList!![groupPosition][childPosition].isClick = true
                callbackAddButton!!(
                    typeList!![groupPosition][childPosition].item.landmarkId,
                    view
                )
            }
            // The enabled state is restored from the data item, because a recycled view may still
            // carry the disabled state of another landmark.
            if (typeList!![groupPosition][childPosition].isClick) {
                addButtonArea.isEnabled = false
                addButton.isEnabled = false
            } else {
                addButtonArea.isEnabled = true
                addButton.isEnabled = true
            }
        } else {
            addButtonArea.visibility = View.GONE
        }
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        LogUtils().d()
        return true
    }

    /**
     * 重複クリック防止。
     *
     * @param landmarkId
     * @param view
     */
    fun setEnabled(landmarkId: Int, view: View) {
        // Scans the groups in order and stops at the first landmark with a matching id, so if an
        // id appears twice only its first entry is cleared.
        for (i in typeList!!.indices) {
            for (j in typeList!![i].indices) {
                if (typeList!![i][j].item.landmarkId == landmarkId) {
                    typeList!![i][j].isClick = false
                    try {
                        val addButtonArea = view.findViewById<LinearLayout>(
                            R.id.sslAddButtonArea
                        )
                        val addButton = view.findViewById<TextView>(
                            R.id.sslAddButton
                        )
                        // The flag is always cleared, but the buttons are re-enabled only if the
                        // view still shows this landmark. Otherwise, the next getChildView call
                        // enables them from the cleared flag.
                        if (view.getTag(R.id.sslAddButtonArea) == landmarkId) {
                            addButtonArea.isEnabled = true
                            addButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        // ボタンが取得できない場合は無視する
                    }
                    return
                }
            }
        }
    }



    /**
     * ランドマークのサブタイプ毎に分類する。
     */
    private fun extractSubTypes(landmarkList: List<GetLandmarksForHireOrderResult.Landmarks>): ArrayList<ArrayList<SightseeingLandmarkData>> {

        LogUtils().d()

        // mutableMapOf keeps insertion order, so groups come out in the order each subtype first
        // appears. For subtype ids 3, null, 3, 5 the groups are 3 with two items, -1 with one and
        // 5 with one.
        val result: MutableMap<Int, ArrayList<SightseeingLandmarkData>> = mutableMapOf()

        for (l in landmarkList) {
            // Landmarks without a subtype id all go into the one shared SUB_TYPE_ID_FOR_NULL
            // group.
            val subTypeId = if (l.landmarkSubtypeId != null) {
                l.landmarkSubtypeId!!
            } else {
                SUB_TYPE_ID_FOR_NULL
            }
            if (!result.containsKey(subTypeId)) {
                result[subTypeId] = arrayListOf()
            }
            val data = SightseeingLandmarkData()
            data.item = l
            result[subTypeId]!!.add(data)
        }

        val results: ArrayList<ArrayList<SightseeingLandmarkData>> = arrayListOf()

        // Only the map's values are kept, so the subtype ids are dropped and each group is known
        // only by its position.
        for (resultsValue in result.values) {
            results.add(resultsValue)
        }

        return results
    }

    companion object {

        /**
         * Map key for landmarks without a subtype id. It is used only for grouping and never
         * reaches the views.
         */
        const val SUB_TYPE_ID_FOR_NULL = -1

    }
}
