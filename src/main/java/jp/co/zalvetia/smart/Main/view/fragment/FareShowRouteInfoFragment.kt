/*
 * Shows one fare-search route result: onCreate restores the route response, category, count and
 * both endpoints from the arguments bundle that createInstance fills, and onViewCreated writes the
 * fare, midnight-hours and travel-time texts, hides rows this screen does not use and puts the
 * route on a child map. getRouteMap decodes the route's JSON into points and hands them, with
 * pickup and destination, to a RouteMap. The fragment must be made through createInstance, because
 * onViewCreated and getRouteMap dereference routeInfo and both locations with !! and throw if the
 * arguments were absent.
 */
package jp.co.zalvetia.smart.Main.view.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FareShowRouteInfoActivity
import kotlinx.serialization.json.Json

class FareShowRouteInfoFragment : Fragment() {

    /**
     * Bundle keys shared by createInstance and onCreate; both run on fragment instances, and these
     * fixed values keep the keys that are written and the keys that are read in agreement.
     */
    private val KEY_ROUTE_INFO: String = "key_route_info"

    private val KEY_ROUTE_CATEGORY: String = "key_route_category"

    private val KEY_ROUTE_COUNT: String = "key_route_count"

    private val KEY_PICKUP_LOCATION: String = "key_pickup_location"

    private val KEY_DESTINATION_LOCATION: String = "key_destination_location"

    private var routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject? = null

    private var routeCategory: Int? = null

    private var routeCount: Int? = null

    private var pickupLocation: CommonArgs.LatLngData? = null

    private var destinationLocation: CommonArgs.LatLngData? = null

    /**
     * Although this is a member rather than a companion function, it ignores its own instance's
     * state and returns a new fragment whose arguments carry all five values; the arguments bundle
     * survives fragment recreation, so onCreate can read them back.
     */
    fun createInstance(
        routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject,
        routeCategory: Int,
        routeCount: Int,
        pickupLocation: CommonArgs.LatLngData,
        destinationLocation: CommonArgs.LatLngData
    ): FareShowRouteInfoFragment {

        LogUtils().d()

        val f = FareShowRouteInfoFragment()

        val args = Bundle()

        args.putSerializable(KEY_ROUTE_INFO, routeInfo)
        args.putInt(KEY_ROUTE_CATEGORY, routeCategory)
        args.putInt(KEY_ROUTE_COUNT, routeCount)
        args.putSerializable(KEY_PICKUP_LOCATION, pickupLocation)
        args.putSerializable(KEY_DESTINATION_LOCATION, destinationLocation)

        f.arguments = args

        return f
    }

    //画面
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LogUtils().d()
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(
            R.layout.route_info_item,
            container,
            false
        )
    }

    //画面
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        val args = arguments

        // Without arguments every field stays null and onViewCreated later fails at routeInfo!!;
        // getInt would return 0 for an absent key, but createInstance always writes both ints.
        if (args != null) {
            routeInfo = args.getSerializable(KEY_ROUTE_INFO) as GetRouteStatusResult.GetRouteStatusResponseObject

            routeCategory = args.getInt(KEY_ROUTE_CATEGORY)

            routeCount = args.getInt(KEY_ROUTE_COUNT)

            pickupLocation = args.getSerializable(KEY_PICKUP_LOCATION) as CommonArgs.LatLngData

            destinationLocation = args.getSerializable(KEY_DESTINATION_LOCATION) as CommonArgs.LatLngData
        }


    }

    //画面
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onViewCreated(view, savedInstanceState)

        val normalPriceTitle = view.findViewById<AppCompatTextView>(R.id.normalPriceTitle)
        val normalPriceData = view.findViewById<AppCompatTextView>(R.id.normalPriceData)
        val specialPriceTitle = view.findViewById<AppCompatTextView>(R.id.specialPriceTitle)
        val specialPriceData = view.findViewById<AppCompatTextView>(R.id.specialPriceData)
        val midnightTimeZoneTitle = view.findViewById<AppCompatTextView>(R.id.midnightTimeZoneTitle)
        val midnightTimeZoneData = view.findViewById<AppCompatTextView>(R.id.midnightTimeZoneData)
        val routeTimeTitle = view.findViewById<AppCompatTextView>(R.id.routeTimeTitle)
        val routeTimeData = view.findViewById<AppCompatTextView>(R.id.routeTimeData)
        val routeMessage = view.findViewById<AppCompatTextView>(R.id.routeMessage)

        // Only the two meter categories, ids 0 and 3, fill the texts; the prearranged ids 1 and 2
        // match no branch, so those views keep whatever text the layout defines.
        when(routeCategory){
            ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id -> {
                normalPriceTitle.text = getString(R.string.text_approximate_charge_normal)

                // %,d groups thousands, so in a locale that uses commas a normalFare of 12345
                // shows as 12,345円.
                normalPriceData.text = String.format("%,d円", routeInfo?.normalFare)

                specialPriceTitle.text = getString(R.string.text_approximate_charge_midnight)

                specialPriceData.text = String.format("%,d円", routeInfo?.midnightFare)

                midnightTimeZoneTitle.text = getString(R.string.text_midnight_time_zone)

                // With a start hour of 22 and an end hour of 5 this reads 22時 ~ 5時.
                midnightTimeZoneData.text = "${routeInfo?.midnightStartHour}時 ~ ${routeInfo?.midnightEndHour}時"

                routeTimeTitle.text = getString(R.string.text_approximate_time)

                routeTimeData.text = String.format("%,d分", routeInfo?.requireMinute)

                //格安有料経路使用の場合
                routeMessage.text = getString(R.string.text_message_meter_fare)

            }
            // Same texts as the toll-road branch; only routeMessage differs.
            ROUTE_INFO_CATEGORY.METER_NOT_USE_TOLL_ROAD.id ->{
                normalPriceTitle.text = getString(R.string.text_approximate_charge_normal)

                normalPriceData.text = String.format("%,d円", routeInfo?.normalFare)

                specialPriceTitle.text = getString(R.string.text_approximate_charge_midnight)

                specialPriceData.text = String.format("%,d円", routeInfo?.midnightFare)

                midnightTimeZoneTitle.text = getString(R.string.text_midnight_time_zone)

                midnightTimeZoneData.text = "${routeInfo?.midnightStartHour}時 ~ ${routeInfo?.midnightEndHour}時"

                routeTimeTitle.text = getString(R.string.text_approximate_time)

                routeTimeData.text = String.format("%,d分", routeInfo?.requireMinute)

                //格安無料経路使用の場合
                routeMessage.text = getString(R.string.text_message_meter_fare_not_use)
            }
        }

        //タクシーを呼ぶボタン
        val orderButton = view.findViewById<AppCompatTextView>(R.id.orderButton)

        // The click handler casts the host activity to FareShowRouteInfoActivity and passes it
        // routeInfo and routeCategory.
        setOrderButtonOnClickListener(orderButton)

        orderButton.text = getString(R.string.btn_faresearch_taxi)

        //不要なレイアウトを非表示にする
        val routeTitleRow = view.findViewById<LinearLayout>(R.id.routeTitleRow)
        //料金詳細２段目
        val normalPriceDivider = view.findViewById<View>(R.id.normalPriceDivider)
        //タクシーを呼ぶボタンのレイアウト
        val orderButtonRow = view.findViewById<FrameLayout>(R.id.orderButtonRow)
        //空白のスペースを用意（タクシーを呼ぶボタンの業務の代替スペース）
        val orderButtonBlankSpaceRow = view.findViewById<Space>(R.id.orderButtonBlankSpaceRow)

        // The row holding the order button is hidden and a blank Space is shown in its place, so
        // the button is configured but not displayed on this screen.
        routeTitleRow.visibility = View.GONE
        normalPriceDivider.visibility = View.GONE
        orderButtonRow.visibility = View.GONE
        orderButtonBlankSpaceRow.visibility = View.VISIBLE

        //Route表示
        val mapFragment = childFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment

        // Both !! dereferences throw if the arguments were missing or the response carries no
        // route JSON.
        val routeMap = getRouteMap(routeInfo!!.routeInfo!!)

        // Because RouteMap is passed to getMapAsync, it is the OnMapReadyCallback that receives
        // the map once it is ready; setRouteCamera is called on the map fragment straight after,
        // without waiting for that callback.
        mapFragment.getMapAsync(routeMap)

        routeMap.setRouteCamera(mapFragment)

    }

    /**
    - Title : getRouteMap
    - Description : ルートマップの作成
    - Return : ルートマップ
    - Parameter : jsonString：json情報
     **/
    private fun getRouteMap(jsonString: String): RouteMap {
        LogUtils().d()

        // Decoding throws if the string is not valid JSON for GeoCodingJSONResult, and that
        // exception propagates out of onViewCreated.
        val routeInfo = Json.decodeFromString(
            GeoCodingJSONResult.serializer(),
            jsonString
        )

        val getRouteInfoFromJsonData = GetRouteInfoFromJsonData()

        // Steps are collected from the decoded result first, then turned into the point list that
        // RouteMap receives.
        val allStep = getRouteInfoFromJsonData.getSteps(routeInfo)

        val routePoints = getRouteInfoFromJsonData.getPoints(allStep)

        val dataContainer = RouteDataContainer()

        // The container is tagged with the ordinal of SHOW_ROUTE_INFO, so reordering that enum
        // changes this id.
        dataContainer.id = Constans.ROUT_CONTAINER_ID.SHOW_ROUTE_INFO.ordinal

        val routeMap = RouteMap(
            dataContainer,
            pickupLocation!!,
            destinationLocation!!,
            routePoints,
            context as Context
        )

        return routeMap
    }

    private fun setOrderButtonOnClickListener(button: AppCompatTextView) {
        button.setOnSingleClickListener {
            // Throws ClassCastException if the fragment is hosted by any other activity;
            // routeCategory!! also needs the arguments to have been read in onCreate.
            val fareSearchActivity = activity as FareShowRouteInfoActivity

            fareSearchActivity.getSelectedRouteInfo(routeInfo!!,routeCategory!!)
        }
    }


    /**
     * onViewCreated matches on id rather than ordinal, so these ids are the values expected under
     * KEY_ROUTE_CATEGORY and must stay stable even if entries are reordered.
     */
    enum class ROUTE_INFO_CATEGORY(var id: Int) {
        // 0:料金計算（有料経路使用）
        METER_USE_TOLL_ROAD(0),
        // 1:事前確定(有料経路使用)
        PREARRANGED_USE_TOLL_ROAD(1),
        // 2:事前確定(有料経路未使用)
        PREARRANGED_NOT_USE_TOLL_ROAD(2),
        // 3:料金計算（有料経路未使用）
        METER_NOT_USE_TOLL_ROAD(3)
    }

}
