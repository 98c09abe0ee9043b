/*
 * Feeds an ExpandableListView with prefecture groups whose rows are golf courses. On construction,
 * extractSubTypes copies the given list but drops prefectures with no courses. Every count, lookup
 * and view method then indexes that filtered list rather than the caller's. getGroupView styles
 * each header by typeName. A prefecture with an empty name becomes the その他 group, which is
 * expanded from code and shows no icon. getChildView labels each row with its course name.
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
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult

/**
 * ゴルフコースのListView構築
 */
class GolfCourseListAdapter(context: Context, type: List<GetHireGolfCourseResult.Prefectures>, name: String) : BaseExpandableListAdapter() {

    /**
     * The view and colour lookups dereference this with !!, so it must stay non-null while the
     * list is shown.
     */
    var context: Context? = null
    /**
     * Holds only prefectures that had at least one course at construction, so each group starts
     * with one or more children.
     */
    var typeList: ArrayList<GetHireGolfCourseResult.Prefectures>? = null
    var typeName: String? = null

    init {
        this.context = context
        // Group positions refer to the filtered list: input [A with 2 courses, B with 0, C with 1]
        // yields A at position 0 and C at position 1.
        this.typeList = extractSubTypes(type)
        this.typeName = name
    }

    //グループを格納しているリストを取得
    override fun getGroup(groupPosition: Int):Any {
        LogUtils().d(this.typeList!![groupPosition].toString())
        return this.typeList!![groupPosition]
    }

    //子要素の数を取得
    override fun getChildrenCount(groupPosition: Int): Int {
        LogUtils().d(this.typeList!![groupPosition].golfCourses.size.toString())
        return this.typeList!![groupPosition].golfCourses.size
    }

    //グループの要素を取得
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        LogUtils().d(this.typeList!![groupPosition].golfCourses[childPosition].toString())
        return this.typeList!![groupPosition].golfCourses[childPosition]
    }

    //グループインデックスを取得
    override fun getGroupId(groupPosition: Int): Long {
        LogUtils().d()
        // The id is just the position, which is acceptable because hasStableIds returns false.
        return groupPosition.toLong()
    }

    //子要素のインデックスを取得
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        LogUtils().d()
        // The id is the position within its group only, so (0,2) and (3,2) both give 2.
        return childPosition.toLong()
    }

    //グループの要素の数を取得
    override fun getGroupCount(): Int {
        LogUtils().d(this.typeList!!.size.toString())
        return this.typeList!!.size
    }

    //各グループの子要素が固定値か判定
    override fun hasStableIds(): Boolean {
        LogUtils().d()
        return false
    }

    //グループの表示を行うView
    override fun getGroupView(groupPosition: Int,
                              isExpanded: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {
        LogUtils().d(this.typeName.toString())
        var view = convertView
        // Set when this row is the その他 group; it replaces the expanded/collapsed test when the
        // icon is chosen below.
        var hasNoGroup = false

        if (view == null) {
            val inflater = this.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // attachToRoot is false so the list, not the inflater, adds the row to parent.
            view = inflater.inflate(R.layout.landmark_select_row, parent, false)
        }

        val landMarkText = view!!.findViewById(R.id.landmarkText) as TextView
        // Uses the theme-aware getColor(id, theme); when no type name matches, the row keeps the
        // colours from the layout or an earlier binding.
        when (typeName) {
            "AirportTransfer" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_8578C6, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_E7E4F4, context!!.theme))
            }
            "SightseeingHire" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_EB6D80 , context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_FBE2E6, context!!.theme))
            }
            "OtherHire" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_00B7DB, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1F8, context!!.theme))
            }
            "GolfPack" -> {
                landMarkText.setTextColor(context!!.resources.getColor(R.color.color_00BA90, context!!.theme))
                view.setBackgroundColor(context!!.resources.getColor(R.color.color_CCF1E9, context!!.theme))
            }
        }

        /*
         * 「その他」を表示するか調整
         */
        if (this.typeList!![groupPosition].prefName == "") {
            // An empty prefName marks the group of courses shown as その他, labelled from a string
            // resource. The next call casts parent, so the adapter must back an ExpandableListView
            // and parent must not be null. It expands this group at groupPosition, and
            // does so each time this row is bound.
            landMarkText.text = this.context!!.getString(R.string.text_tag_landmark_other)

            //「その他」グループをデフォルトで展開
            (parent as ExpandableListView).expandGroup(groupPosition)
            // Read below to blank the icon, because this group is opened from code rather than
            // toggled by the user.
            hasNoGroup = true
        } else landMarkText.text = this.typeList!![groupPosition].prefName


        val landMarkImage = view.findViewById(R.id.landmarkImage) as ImageView

        if (hasNoGroup) {
            // The icon is cleared explicitly because a recycled row may still carry a plus or
            // minus image from another group.
            landMarkImage.setImageDrawable(null)
        } else {
            // For named prefectures, isExpanded picks a minus icon when the group is open and a
            // plus icon when it is closed, coloured per type.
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
        // Shows the course's golfCourseName; getChild returns the same course object for this
        // position.
        airportText.text = this.typeList!![groupPosition].golfCourses[childPosition].golfCourseName

        return view
    }

    //指定した位置の子要素を選択可能に設定
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        LogUtils().d()
        // Every course row is selectable, so a child-click listener on the list fires for any
        // course.
        return true
    }

    /**
     * 大エリアでゴルフコースがないエリアがあるのでそれをカウントしない
     */
    private fun extractSubTypes(landmarkList: List<GetHireGolfCourseResult.Prefectures>): ArrayList<GetHireGolfCourseResult.Prefectures> {
        LogUtils().d()
        // This is a new list, so later adding or removing prefectures in the caller's list does
        // not change the adapter's groups.
        val categorizeTypeList = ArrayList<GetHireGolfCourseResult.Prefectures>()

        // Keeps input order and drops a prefecture only when its golfCourses list is empty; an
        // empty input gives an adapter with zero groups.
        landmarkList.forEach { landmarkData ->
            if (landmarkData.golfCourses.size != 0) {
                categorizeTypeList.add(landmarkData)
            }
        }

        return categorizeTypeList
    }
}
