package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetFlightInfoManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.OptionViewAdapter2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoRequest
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * Activity for entering airport transfer reservation information.
 */
class InputReservationInfoATActivity : BaseActivity() {
    companion object

    private lateinit var preferences: SharedPreferences
    private var startArgs = StartArgs()
    /**
     * [View] オプションレイアウト(今回利用可能なオプションがある場合のみ表示)
     */
    private lateinit var optionsLayout: LinearLayout
    /**
     * [View] オプションリスト(RecyclerView)
     */
    private lateinit var optionsRecyclerView: RecyclerView

    private fun showOptionList() {
        LogUtils().d()

        // オプションを絞り込む
        val options = findEnabledOptions()

        // Returns before any adapter is set, so the header is hidden along with the list and the
        // RecyclerView stays empty.
        if (options.isEmpty()) {
            // 表示するオプションがない場合は、リストのヘッダとともに非表示にする
            optionsLayout.visibility = View.GONE
            return

        } else {
            optionsLayout.visibility = View.VISIBLE
        }

        // API結果データ → レコード(モデルっぽいもの)に変換
        val records: List<OptionViewAdapter2.OptionItem> = convertOptions(options)
        // Throws if the order has no airport transfer part. The same holds in the callback below
        // and in both option helpers.
        val selectedOptions: List<Int> = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.airportTransferOptions

        // RecyclerViewに紐づけ
        val context: Context = this
        optionsRecyclerView.layoutManager = LinearLayoutManager(context)
        val adapter = OptionViewAdapter2(records, selectedOptions, "AirportTransfer")
        optionsRecyclerView.adapter = adapter
        // Writes the selection back into the order and redraws prices from the cached fare
        // results. No new fare request is made, so a side whose result was never fetched stays
        // unchanged.
        adapter.setSelectedItemChangedCallback { selectedItems ->
            val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
            airportTransferOrders.airportTransferOptions = selectedItems
            if (startArgs.ouroFareResult != null) {
                showOuroPrices(startArgs.ouroFareResult!!)
            }
            if (startArgs.fukuroFareResult != null) {
                showFukuroPrices(startArgs.fukuroFareResult!!)
            }
        }
        // 区切り線
        val divider: Drawable? = getDrawable(R.drawable.list_divider)
        val insetSize: Int = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val insetDivider = InsetDrawable(divider, insetSize, 0, insetSize, 0)
        // A new LinearLayoutManager defaults to vertical, which matches the layout manager set on
        // the list above.
        val decoration = Decoration(context, LinearLayoutManager(context).orientation)
        decoration.setDrawable(insetDivider)
        optionsRecyclerView.addItemDecoration(decoration)
    }

    private fun findEnabledOptions(): List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> {
        val inputExtension = startArgs.inputExtension
        val options = mutableListOf<GetAirportTransferOptionsResult.AirportTransferOptionsObject>()
        for (option in startArgs.airportTransferOptions!!) {
            // A fukuro order covers both legs, so no option is filtered out. Otherwise a departure
            // keeps only to-airport options and an arrival only from-airport ones.
            if (inputExtension.withFukuroOrder) {
                options.add(option)
            } else {
                val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                    // 出発
                    if (option.toAirportEnabled) {
                        options.add(option)
                    }
                } else {
                    // 到着
                    if (option.fromAirportEnabled) {
                        options.add(option)
                    }
                }
            }
        }
        return options
    }

    private fun convertOptions(airportTransferOptions: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject>): MutableList<OptionViewAdapter2.OptionItem> {
        val inputExtension = startArgs.inputExtension
        val records = mutableListOf<OptionViewAdapter2.OptionItem>()
        for (option in airportTransferOptions) {
            if (!inputExtension.withFukuroOrder) {
                records.add(OptionViewAdapter2.OptionItem().apply {
                    id = option.airportTransferOptionSettingId
                    title = option.airportTransferOptionName
                })
            } else {
                // With a fukuro order every option is listed, so options usable in only one
                // direction get a suffix. Which suffix depends on the flight type:
                // from-airport-only reads as fukuro-only for a departure and ouro-only for an
                // arrival.
                if (option.fromAirportEnabled && !option.toAirportEnabled) {
                    val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                    if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        // 出発
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_fukuro_only)
                        })
                    } else {
                        // 到着
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_ouro_only)
                        })
                    }
                } else if (!option.fromAirportEnabled && option.toAirportEnabled) {
                    val airportTransferOrders = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!
                    if (airportTransferOrders.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
                        // 出発
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_ouro_only)
                        })
                    } else {
                        // 到着
                        records.add(OptionViewAdapter2.OptionItem().apply {
                            id = option.airportTransferOptionSettingId
                            title = option.airportTransferOptionName + "" + getString(R.string.suffix_fukuro_only)
                        })
                    }
                } else {
                    records.add(OptionViewAdapter2.OptionItem().apply {
                        id = option.airportTransferOptionSettingId
                        title = option.airportTransferOptionName
                    })
                }
            }
        }
        return records
    }

    private fun checkFlightInfo(flightDate: CommonArgs.OrderTime, flightCode: String, callback: (result: ConnectionHelper2.Companion.Result<GetFlightInfoResult>) -> Unit) {
        val param = GetFlightInfoRequest()
        // The company code is fixed for this app and is sent with the key from preferences.
        param.getFlightInfo.appCompanyCode = "000001" // アプリの企業コード
        param.getFlightInfo.appKey = Utils.getAppKey(preferences)
        // Throws if the selected spot's landmark has no letter code.
        param.getFlightInfo.airportIataCode = startArgs.selectedAirportTransferSpot.landmark.letterCode!!
        param.getFlightInfo.flightCode = flightCode
        param.getFlightInfo.flightDateTime = Utils.orderTimeToIso(flightDate)

        val manager = GetFlightInfoManager(this, preferences, param, callback)
        manager.startProcess()
    }

    internal fun calcAndShowOuroPrices() {
        getAirportTransferFare(
            Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!),
            ouro = true
        ) {
            // The result is cached so the option callback can redraw prices without fetching
            // again.
            startArgs.ouroFareResult = it
            // The fare callback may arrive off the main thread, so the progress and views are
            // handled on the UI thread.
            runOnUiThread {
                Utils.dismissProgress()
                showOuroPrices(it)
            }
        }
    }

    private fun calcAndShowFukuroPrices() {
        getAirportTransferFare(
            startArgs.inputExtension.reserveDateForFukuro!!,
            ouro = false
        ) {
            startArgs.fukuroFareResult = it
            runOnUiThread {
                Utils.dismissProgress()
                showFukuroPrices(it)
            }
        }
    }

    private fun calcAndShowAllPrices() {
        // With both dates set, the fukuro fare is requested only after the ouro fare returns. Both
        // panels are then drawn and the progress dismissed once, in a single UI pass.
        if (startArgs.orderDispatchRequest.orderDispatch.reserveDate != null && startArgs.inputExtension.reserveDateForFukuro != null) {
            getAirportTransferFare(
                Utils.isoToOrderTime(startArgs.orderDispatchRequest.orderDispatch.reserveDate!!),
                ouro = true
            ) { ouroResult ->
                startArgs.ouroFareResult = ouroResult

                // Without a fukuro order the fukuro date is ignored and only ouro prices are
                // shown.
                if (startArgs.inputExtension.withFukuroOrder) {
                    getAirportTransferFare(
                        startArgs.inputExtension.reserveDateForFukuro!!,
                        ouro = false,
                        onSuccessCallback = { fukuroResult ->
                            startArgs.fukuroFareResult = fukuroResult
                            runOnUiThread {
                                Utils.dismissProgress()
                                showOuroPrices(ouroResult)
                                showFukuroPrices(fukuroResult)
                            }
                        }
                    )
                } else {
                    runOnUiThread {
                        Utils.dismissProgress()
                        showOuroPrices(ouroResult)
                    }
                }
            }
        } else if (startArgs.orderDispatchRequest.orderDispatch.reserveDate != null && startArgs.inputExtension.reserveDateForFukuro == null) {
            calcAndShowOuroPrices()
        } else if (startArgs.orderDispatchRequest.orderDispatch.reserveDate == null && startArgs.inputExtension.reserveDateForFukuro != null) {
            calcAndShowFukuroPrices()
        }
    }

}
