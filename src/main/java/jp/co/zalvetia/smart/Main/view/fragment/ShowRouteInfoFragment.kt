/*
 * Shows one taxi route's fare summary and a map of that route, all built from the fragment's
 * argument bundle. createInstance packs the route response, category, route count and the pickup
 * and drop-off points into a new fragment's arguments, and onCreate copies them into nullable
 * fields. onViewCreated then fills the fare rows according to the category, labels the order
 * button by the route count, and decodes the route JSON into points for a RouteMap drawn in the
 * child map fragment. The map and the button both cast the host to ShowRouteInfoActivity, so the
 * fragment only works inside that activity.
 */
package jp.co.zalvetia.smart.Main.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.SupportMapFragment

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONResult
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer
import jp.co.zalvetia.smart.Main.view.activity.common.GetRouteInfoFromJsonData
import jp.co.zalvetia.smart.Main.view.activity.common.RouteMap
import jp.co.zalvetia.smart.Main.view.activity.taxi.ShowRouteInfoActivity

import kotlinx.serialization.json.Json

/**
 * The fields stay null until onCreate reads the arguments, and the map and button code later
 * force-unwraps them with !!.
 */
class ShowRouteInfoFragment : Fragment() {

    // ルート情報
    private var routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject? = null

    // ルートのカテゴリ
    private var routeCategory: Int? = null

    // ルート数（1件のみの場合は確定ボタン表示）
    private var routeCount: Int? = null

    // 乗車地
    private var pickupLocation: CommonArgs.LatLngData? = null

    // 降車地
    private var destinationLocation: CommonArgs.LatLngData? = null

    /**
     * createInstance writes and onCreate reads under these same keys, so renaming one without the
     * other leaves the field null or zero.
     */
    private val KEY_ROUTE_INFO = "key_route_info"
    private val KEY_ROUTE_CATEGORY = "key_route_category"
    private val KEY_ROUTE_COUNT = "key_route_count"
    private val KEY_PICKUP_LOCATION = "key_pickup_location"
    private val KEY_DESTINATION_LOCATION = "key_destination_location"

    /**
     * This is a member function, not a companion one, so it is called on an existing instance, but
     * it fills and returns a separate new fragment. The values go into arguments rather than
     * fields because the system restores a fragment's arguments when it recreates the fragment.
     */
    fun createInstance(
        routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject,
        routeCategory: Int,
        routeCount: Int,
        pickupLocation: CommonArgs.LatLngData,
        destinationLocation: CommonArgs.LatLngData
    ): ShowRouteInfoFragment {
        LogUtils().d()
        val fragment = ShowRouteInfoFragment()
        val args = Bundle()
        args.putSerializable(KEY_ROUTE_INFO, routeInfo)
        args.putInt(KEY_ROUTE_CATEGORY, routeCategory)
        args.putInt(KEY_ROUTE_COUNT, routeCount)
        args.putSerializable(KEY_PICKUP_LOCATION, pickupLocation)
        args.putSerializable(KEY_DESTINATION_LOCATION, destinationLocation)
        fragment.arguments = args
        return fragment
    }

    /**
     * The view is inflated unattached (false) because the fragment manager adds it to the
     * container itself. The layout must hold the mapFragment child used in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        LogUtils().d()
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.route_info_item, container, false)
    }

    /**
     * onCreate runs before onViewCreated, so the fields are set before the views are filled. If
     * arguments is null, every field stays null. The category then matches no branch, the button
     * shows the plain select label, and the !! at the map step throws. A missing serializable key
     * makes its non-null cast throw here, while getInt returns 0 for a missing int.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        val args = this.arguments
        args?.let { bundle ->
            this.routeInfo = bundle.getSerializable(KEY_ROUTE_INFO) as GetRouteStatusResult.GetRouteStatusResponseObject
            this.routeCategory = bundle.getInt(KEY_ROUTE_CATEGORY)
            this.routeCount = bundle.getInt(KEY_ROUTE_COUNT)
            this.pickupLocation = bundle.getSerializable(KEY_PICKUP_LOCATION) as CommonArgs.LatLngData
            this.destinationLocation = bundle.getSerializable(KEY_DESTINATION_LOCATION) as CommonArgs.LatLngData
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onViewCreated(view, savedInstanceState)

        // ====================================================
        // 各View部品を取得
        // ====================================================

        // 料金テーブルタイトル
        val routeTitle = view.findViewById<AppCompatTextView>(R.id.routeTitle)

        // 通常時料金表タイトル
        val normalPriceTitle = view.findViewById<AppCompatTextView>(R.id.normalPriceTitle)

        // 通常時料金
        val normalPriceData = view.findViewById<AppCompatTextView>(R.id.normalPriceData)

        // 割増時料金表タイトル
        val specialPriceTitle = view.findViewById<AppCompatTextView>(R.id.specialPriceTitle)

        // 割増時料金
        val specialPriceData = view.findViewById<AppCompatTextView>(R.id.specialPriceData)

        // 割増料金時間帯
        val midnightTimeZoneRow = view.findViewById<LinearLayout>(R.id.midnightTimeZoneRow)

        // 割増料金時間帯タイトル
        val midnightTimeZoneTitle = view.findViewById<AppCompatTextView>(R.id.midnightTimeZoneTitle)

        // 割増料金時間帯
        val midnightTimeZoneData = view.findViewById<AppCompatTextView>(R.id.midnightTimeZoneData)

        // 所要時間
        val routeTimeRow = view.findViewById<LinearLayout>(R.id.routeTimeRow)

        // 所要時間タイトル
        val routeTimeTitle = view.findViewById<AppCompatTextView>(R.id.routeTimeTitle)

        // 所要時間
        val routeTimeData = view.findViewById<AppCompatTextView>(R.id.routeTimeData)

        // メッセージ
        val routeMessage = view.findViewById<AppCompatTextView>(R.id.routeMessage)

        // メッセージ行
        val routeMessageRow = view.findViewById<LinearLayout>(R.id.routeMessageRow)

        // メッセージ行が表示されない場合のスペース
        val routeMessageBlankSpaceRow = view.findViewById<Space>(R.id.routeMessageBlankSpaceRow)

        // ルートのカテゴリに応じて表示内容を設定
        when (routeCategory) {
            // Meter fare: shows the normal and midnight fares, the midnight hours and the trip
            // time. "%,d" groups digits with the default locale's separator, e.g. 12345 becomes
            // "12,345円".
            Constans.ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id -> {

                // タイトル
                routeTitle.text = getString(R.string.text_title_meter_fare)

                // タイトル（通常時料金）
                normalPriceTitle.text = getString(R.string.text_approximate_charge_normal)

                // 通常時料金
                normalPriceData.text = String.format("%,d円", this.routeInfo?.normalFare)

                // タイトル（割増時料金）
                specialPriceTitle.text = getString(R.string.text_approximate_charge_midnight)

                // 割増時料金
                specialPriceData.text = String.format("%,d円", this.routeInfo?.midnightFare)

                // 割増時料金時間帯タイトル
                midnightTimeZoneTitle.text = getString(R.string.text_midnight_time_zone)

                // 割増時料金時間帯
                midnightTimeZoneData.text = "${this.routeInfo?.midnightStartHour}時 ~ ${this.routeInfo?.midnightEndHour}時"

                // 所要時間タイトル
                routeTimeTitle.text = getString(R.string.text_approximate_time)

                // 所要時間
                routeTimeData.text = String.format("%,d分", this.routeInfo?.requireMinute)

                // 概算運賃表示メッセージ
                var routeMessageString = getString(R.string.text_message_meter_fare)
                routeMessage.text = routeMessageString
            }
            // Fixed fare using toll roads: the two price rows show the fixed fare and the fare for
            // people with disabilities. The midnight-hours and trip-time rows are hidden, but the
            // message row stays.
            Constans.ROUTE_INFO_CATEGORY.PREARRANGED_USE_TOLL_ROAD.id -> {

                // タイトル
                routeTitle.text = getString(R.string.text_title_prearranged_fare_use_tollroad)

                // タイトル（通常時料金）
                normalPriceTitle.text = getString(R.string.text_charge)

                // 通常時料金
                normalPriceData.text = String.format("%,d円", this.routeInfo?.prearrangedFare)

                // タイトル（割増時料金）
                specialPriceTitle.text = getString(R.string.text_disabilities_charge)

                // 割増時料金
                specialPriceData.text = String.format("%,d円", this.routeInfo?.prearrangedFareForDisabilities)

                // 割増時料金時間帯
                midnightTimeZoneRow.visibility = View.GONE

                // 所要時間
                routeTimeRow.visibility = View.GONE

                // 概算運賃表示メッセージ
                var routeMessageString = getString(R.string.text_message_prearranged_fare_use_tollroad)
                routeMessage.text = routeMessageString
            }
            // Fixed fare without toll roads: the same rows as the toll-road case are hidden, and
            // so is the message row. The blank spacer is made visible so the layout keeps its
            // spacing. A category matching none of the three branches leaves every row at its
            // layout default.
            Constans.ROUTE_INFO_CATEGORY.PREARRANGED_NOT_USE_TOLL_ROAD.id -> {

                // タイトル
                routeTitle.text = getString(R.string.text_title_prearranged_fare_not_use_tollroad)

                // タイトル（通常時料金）
                normalPriceTitle.text = getString(R.string.text_charge)

                // 通常時料金
                normalPriceData.text = String.format("%,d円", this.routeInfo?.prearrangedFare)

                // タイトル（割増時料金）
                specialPriceTitle.text = getString(R.string.text_disabilities_charge)

                // 割増時料金
                specialPriceData.text = String.format("%,d円", this.routeInfo?.prearrangedFareForDisabilities)

                // 割増時料金時間帯
                midnightTimeZoneRow.visibility = View.GONE

                // 所要時間
                routeTimeRow.visibility = View.GONE

                // 概算運賃表示メッセージ
                routeMessageRow.visibility = View.GONE

                // 概算運賃表示メッセージの行が表示されない場合のスペースを表示
                routeMessageBlankSpaceRow.visibility = View.VISIBLE
            }
        }

        // The listener is attached before the label is chosen. The click handler reads the fields
        // only when it fires, so this order has no effect on it.
        val orderButton = view.findViewById<AppCompatTextView>(R.id.orderButton)
        setOrderButtonOnClickListener(orderButton)

        // A count of exactly 1 shows the confirm label. Any other count, including the 0 read from
        // a missing key, shows the plain select label.
        when(this.routeCount){
           1 ->{
               orderButton.text = getString(R.string.select_confirm)
           }
            else -> {
                orderButton.text = getString(R.string.select)
            }
        }

        // 決めたルートで地図を作成表示
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment
        // Both the response object and its routeInfo JSON string must be non-null, or this throws
        // before the map is built.
        val routeMap = getRouteMap(this.routeInfo!!.routeInfo!!)

        // getMapAsync takes the RouteMap as its map-ready callback, which may run only after this
        // method returns. setRouteCamera below can therefore run before that callback.
        mapFragment.getMapAsync(routeMap)

        routeMap.setRouteCamera(mapFragment)
    }

    /**
     * The route string is parsed with kotlinx.serialization into GeoCodingJSONResult, and
     * malformed JSON throws here. GetRouteInfoFromJsonData turns the parse result into steps and
     * then into the point list that RouteMap draws.
     */
    private fun getRouteMap(routeData: String): RouteMap {
        LogUtils().d()

        val inputRoute = Json.decodeFromString(GeoCodingJSONResult.serializer(), routeData)
        val routeInfomation = GetRouteInfoFromJsonData()
        val allData = routeInfomation.getSteps(inputRoute)
        val allRoutePoint = routeInfomation.getPoints(allData)

        val routeDataContainer = RouteDataContainer()
        // The id is the enum constant's ordinal, so reordering ROUT_CONTAINER_ID changes the value
        // stored here.
        routeDataContainer.id = Constans.ROUT_CONTAINER_ID.SHOW_ROUTE_INFO.ordinal

        // The pickup and drop-off points must be set, and the context must be a
        // ShowRouteInfoActivity, or the !! or the cast throws.
        return RouteMap(routeDataContainer, this.pickupLocation!!, this.destinationLocation!!, allRoutePoint, this.context as ShowRouteInfoActivity)
    }
    /**
     * setOnSingleClickListener is used instead of a plain click listener. On click, the stored
     * route and category go back to the host activity, and the cast and both !! throw if the host
     * is another activity or onCreate found no arguments.
     */
    private fun setOrderButtonOnClickListener(orderButton: AppCompatTextView) {
        orderButton.setOnSingleClickListener {
            (this.activity as ShowRouteInfoActivity).getSelectedRouteInfo(
                this.routeInfo!!,
                this.routeCategory!!
            )
        }
    }
}
