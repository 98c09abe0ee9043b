package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.controller.common.OptionFeeViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult

class InputReservationInfoATActivity : BaseActivity() {

    /** TextView：行き料金 */
    private lateinit var totalPriceOuroTextView: TextView
    /** TextView：帰り料金 */
    private lateinit var totalPriceFukuroTextView: TextView
    /** TextView：帰り運賃 */
    private lateinit var transportationFareFukuroTextView: TextView
    /** TextView：帰り車種金額 */
    private lateinit var carTypeFeeFukuroTextView: TextView
    /** TextView：帰り予約料金 */
    private lateinit var reservationFeeFukuroTextView: TextView
    /** TextView：帰り迎車料金 */
    private lateinit var pickupFeeFukuroTextView: TextView
    /** RecyclerView：行きのオプション */
    private lateinit var optionalFeesOuroRecyclerView: RecyclerView

    var startArgs: StartArgs = StartArgs()


    /**
     * 行きの追加料金とオプション料金を設定
     */
    private fun showOuroAdditionalAndOptionPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject?) {
        // A null result returns early and leaves the divider and list visibility unchanged.
        if (result == null) {
            return
        }

        // Throws if airpotTransferOrders is null. Callers must have set it in startArgs before any
        // price is shown.
        val isAirPickup =
            startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
        val optionFeesForOuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> =
            if (isAirPickup) findSelectedOptions(true) else findSelectedOptions(false)
        val additionalFeesOuro: List<GetAirportTransferFareResult.GetAirportTransferFareResponseObject.AdditionalFeeSettingsObject> =
            result.additionalFeeSettings!!
        // The divider and list are hidden only when both lists are empty. Either one alone is
        // enough to show them.
        if (additionalFeesOuro.size == 0 && optionFeesForOuro.size == 0) {
            // 追加料金とオプション料金のどちらも存在しない場合、表示しない。
            findViewById<View>(R.id.optionalFeeOuroDivider).visibility = View.GONE
            optionalFeesOuroRecyclerView.visibility = View.GONE
            return
        }

        // 区切り線とRecyclerViewを表示
        findViewById<View>(R.id.optionalFeeOuroDivider).visibility = View.VISIBLE
        optionalFeesOuroRecyclerView.visibility = View.VISIBLE

        // 追加金額とオプションのリストを表示
        val optionFeesOuro: MutableList<OptionFeeViewAdapter.OptionalFee> =
            mutableListOf<OptionFeeViewAdapter.OptionalFee>()
        // Additional fees come first, then the selected options. The adapter shows them in this
        // order.
        for (data in result.additionalFeeSettings!!) {
            val optionFee = OptionFeeViewAdapter.OptionalFee()
            optionFee.fee = data.fee
            // Throws if an additional fee has no name. Option names are assigned without this
            // check.
            optionFee.title = data.airportTransferOptionName!!
            optionFeesOuro.add(optionFee)
        }
        for (data in optionFeesForOuro) {
            val optionFee = OptionFeeViewAdapter.OptionalFee()
            optionFee.fee = data.fee
            optionFee.title = data.airportTransferOptionName
            optionFeesOuro.add(optionFee)
        }
        val layoutManager = LinearLayoutManager(this)
        optionalFeesOuroRecyclerView.layoutManager = layoutManager
        val recyclerViewAdapter = OptionFeeViewAdapter(this, optionFeesOuro)
        optionalFeesOuroRecyclerView.adapter = recyclerViewAdapter

        // RecyclerViewに区切り線を設定
        val divider = getDrawable(R.drawable.list_divider)
        val margin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        val inst = InsetDrawable(divider, margin, 0, margin, 0)
        // This LinearLayoutManager is created only to read its default orientation, which is
        // vertical.
        val decoration = Decoration(this, LinearLayoutManager(this).orientation)
        decoration.setDrawable(inst)
        // Each call adds one more decoration to the same RecyclerView.
        optionalFeesOuroRecyclerView.addItemDecoration(decoration)
    }

    /**
     * 行きの合計料金の表示テキストを取得
     */
    private fun getTotalPriceOuroText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        // A null fareType falls through to the fixed-fare branch.
        if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メーター
            return getString(R.string.meter_fare)
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            // 料金未設定
            return getString(R.string.no_setting_fare)
        } else {
            // 固定
            val trasportationPrice = getTransportationPrice(result)

            if (trasportationPrice != null) {
                val driverCarType = findCarType()

                // 料金の上書きテキストがあれば下線付きで表示し、URLがあればタップで開く。
                if (driverCarType.priceOverwriteTextTitle != null) {
                    totalPriceOuroTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)

                    // The listener is attached only when a URL exists. With a title but no URL,
                    // the text is underlined but has no tap action.
                    if (driverCarType.priceOverwriteTextUrl != null) {
                        totalPriceOuroTextView.setOnSingleClickListener {
                            driverCarType.priceOverwriteTextUrl?.let { url ->
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                    }
                    // The overwrite title replaces the computed total, so none of the fees below
                    // are summed while a title is present.
                    return driverCarType.priceOverwriteTextTitle!!
                } else {
                    // Resets the paint flags and drops any click listener, so a view that earlier
                    // showed an overwrite title stops being underlined and no longer opens the old
                    // URL.
                    totalPriceOuroTextView.setPaintFlags(Paint.LINEAR_TEXT_FLAG)
                    totalPriceOuroTextView.setOnClickListener(null)
                }

                val carTypePrice = getCarTypePrice() ?: 0
                val timeDesignationFee = result.timeDesignationFee ?: 0 // 時間帯指定額

                val pickupFee = result.pickupFee ?: 0 // 迎車料金

                var additionalFee = 0  // 全追加料金の総額
                for (data in result.additionalFeeSettings!!) {
                    if (data.fee != null) {
                        additionalFee += data.fee!!
                    }
                }

                // 選択したオプション料金の総額
                var optionPrice = 0
                val isAirPickup = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
                // The outbound selection passes isAirPickup straight through. It must stay the
                // inverse of the return trip's choice, or both totals would count the same
                // options.
                val selectedOptionsForOuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> = if (isAirPickup) findSelectedOptions(true) else findSelectedOptions(false)
                for (data in selectedOptionsForOuro) {
                    if (data.fee != null) {
                        optionPrice += data.fee!!
                    }
                }

                // Null fees count as zero. With the default locale, "%,d" groups thousands: 12000
                // + 1500 + 0 + 500 + 1000 + 0 gives "15,000", followed by the yen text.
                return String.format("%,d", trasportationPrice + carTypePrice + timeDesignationFee + pickupFee + optionPrice + additionalFee) + getString(R.string.text_yen)
            } else {
                // With no transportation price, the paint flags and listener set by an earlier
                // call are left as they were.
                return "-" + getString(R.string.text_yen)
            }
        }
    }

    /**
     * 帰りの料金を表示
     */
    fun showFukuroPrices(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject) {
        // 合計料金
        totalPriceFukuroTextView.text = getTotalPriceFukuroText(result)

        // 運賃
        val trasportationPrice = getTransportationPrice(result)
        transportationFareFukuroTextView.text = getTransportationFareText(trasportationPrice, result.fareType)

        // 車種によって決まる料金
        carTypeFeeFukuroTextView.text = getCarTypePriceText(false)

        // 予約料金
        reservationFeeFukuroTextView.text = getReservationFeeText(result)

        // 迎車料金
        val pickupFeeForLayout = findViewById<View>(R.id.pickupFeeFukuroRow) as LinearLayout
        // The Elvis operator binds tighter than !=, so a null or zero pickup fee hides the row.
        if ((result.pickupFee ?: 0 != 0)) {
            pickupFeeFukuroTextView.text = getPickupFeeText(result)
            pickupFeeForLayout.visibility = View.VISIBLE
        } else {
            pickupFeeForLayout.visibility = View.GONE
        }

        // 追加料金 / オプション料金
        showFukuroAdditionalAndOptionPrices(result)
    }

    /**
     * 帰りの合計料金の表示テキストを取得
     */
    private fun getTotalPriceFukuroText(result: GetAirportTransferFareResult.GetAirportTransferFareResponseObject): String {
        if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.METER.value) {
            // メーター
            return getString(R.string.meter_fare)
        } else if (result.fareType != null && result.fareType == Constans.AIRPORT_TRANSFER_FARE_TYPE.NO_SETTING.value) {
            // 料金未設定
            return getString(R.string.no_setting_fare)
        } else {
            // 固定
            val trasportationPrice = getTransportationPrice(result)

            if (trasportationPrice != null) {

                val driverCarType = findCarType()
                // 料金の上書きテキストがあれば下線付きで表示し、タップでURLを開く。
                if (driverCarType.priceOverwriteTextTitle != null) {
                    totalPriceFukuroTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG)

                    // Unlike the outbound total, the listener is always attached here. A tap with
                    // no URL does nothing because of the null check.
                    totalPriceFukuroTextView.setOnSingleClickListener {
                        driverCarType.priceOverwriteTextUrl?.let { url ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    }
                    return driverCarType.priceOverwriteTextTitle!!
                } else {
                        totalPriceFukuroTextView.setPaintFlags(Paint.LINEAR_TEXT_FLAG)
                        totalPriceFukuroTextView.setOnClickListener(null)
                }

                val carTypePrice = getCarTypePrice() ?: 0
                val timeDesignationFee = result.timeDesignationFee ?: 0 // 時間帯指定額

                val pickupFee = result.pickupFee ?: 0 // 迎車料金

                var additionalFee = 0  // 追加料金の総額
                for (data in result.additionalFeeSettings!!) {
                    if (data.fee != null) {
                        additionalFee += data.fee!!
                    }
                }

                // 選択したオプション料金の総額
                var optionPrice = 0
                val isAirPickup = startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value
                // For the return trip the flag passed to findSelectedOptions is the opposite of
                // the outbound one (true when flightType is not DEPARTURE), so the two totals draw
                // on different option selections.
                val selectedOptionsForFukuro: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject> = if (isAirPickup) findSelectedOptions(false) else findSelectedOptions(true)
                for (data in selectedOptionsForFukuro) {
                    if (data.fee != null) {
                        optionPrice += data.fee!!
                    }
                }

                return String.format("%,d", trasportationPrice + carTypePrice + timeDesignationFee + pickupFee + optionPrice + additionalFee) + getString(R.string.text_yen)
            } else {
                return "-" + getString(R.string.text_yen)
            }
        }
    }


}
