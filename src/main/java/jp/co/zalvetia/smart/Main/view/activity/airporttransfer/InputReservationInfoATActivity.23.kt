package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.airporttransfer.InputExtensionData
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import kotlin.math.roundToInt

class InputReservationInfoATActivity : BaseActivity() {

    companion object

    class StartArgs : Serializable {

        companion object {
            const val KEY = "InputReservationInfoATActivity.Args"
        }

        // サーバから一覧を取得
        var carTypeResponse: GetCarTypesResult.GetCarTypesResponseObject? = null                        // 車種の一覧のレスポンス
        var airportTransferOptions: List<GetAirportTransferOptionsResult.AirportTransferOptionsObject>? = null     // 空港送迎のオプションの一覧のレスポンス
        var ouroFareResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject? = null   // おうろの空港送迎の運賃情報
        var fukuroFareResult: GetAirportTransferFareResult.GetAirportTransferFareResponseObject? = null // ふくろ有の空港送迎の運賃情報

        var orderDispatchRequest = OrderDispatchRequest()
        var inputExtension = InputExtensionData()

        var selectedAirportTransferSpot = GetAirportTransferSpotResult.AirportTransferSpot()        // 選択したおうろの空港送迎のスポット
        var selectedAirportTransferSpotFukuro = GetAirportTransferSpotResult.AirportTransferSpot() // 選択したふくろ有の空港送迎のスポット

        var onlineCreditCardCount = 0
        var onlineCreditCard = GetCreditCardResult.CreditCard()

        var airportTransferSetting = GetAirportTransferOptionsResult.AirportTransferSettingsObject()

    }

    class InputReservationInfoATAResult : Serializable {
        companion object {
            const val KEY = "InputReservationInfoATAResult"
        }

        // オプションの選択
        var orderId: String? = null
        var orderDispatchRequest = OrderDispatchRequest() // 選択内容を保持します
        var inputExtension = InputExtensionData() // 配車の選択に保持する必要がない情報
    }

    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputReservationInfoATActivity.BackUp"
        }

        var startArgs : StartArgs? = null
    }

    /**
     * This draws the divider itself so that the last item in the list can be skipped.
     */
    class Decoration(context: Context?, orientation: Int) : DividerItemDecoration(context, orientation) {
        @SuppressLint("RestrictedApi")
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            LogUtils().d()
            // With no layout manager or no divider drawable, there is nothing to place or draw.
            if (parent.layoutManager == null || drawable == null) {
                return
            }

            val left = parent.paddingLeft
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount
            // The range stops at childCount - 2, so the last visible child gets no divider; with 0
            // or 1 children the range is empty and nothing is drawn. For example, 3 children get
            // dividers under children 0 and 1 only.
            for (i in 0..childCount - 2) { //一番したの子にはいらない
                val child = parent.getChildAt(i)
                val params = child.layoutParams as RecyclerView.LayoutParams
                // The divider starts below the child's bottom margin and follows translationY, so
                // it moves with an item while that item is animated.
                val top = (child.bottom + params.bottomMargin + child.translationY.roundToInt())
                val bottom = top + drawable!!.intrinsicHeight
                drawable?.setBounds(left, top, right, bottom)
                drawable?.draw(c)
            }
        }
    }

    private var startArgs = StartArgs()

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData()
        backUpData.startArgs = startArgs
        // The whole StartArgs is written to the bundle, so every field type it holds has to be
        // Serializable as well.
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    override fun onBackPressed() {
        LogUtils().d()
        val inputReservationInfoATAResult = InputReservationInfoATAResult()
        inputReservationInfoATAResult.orderDispatchRequest = startArgs.orderDispatchRequest
        inputReservationInfoATAResult.inputExtension = startArgs.inputExtension
        val intent = Intent()
        intent.putExtra(InputReservationInfoATAResult.KEY, inputReservationInfoATAResult)
        // Back is reported as RESULT_CANCELED, but the current request and extension data are
        // still returned so the caller can keep what was entered.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    // The result returned from the web view is ignored
    private val airportTransferWebViewActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _: ActivityResult -> }


    /**
     * The return type is Nothing, so a call can stand where a value is expected.
     */
    private fun rethrow(e: Throwable): Nothing {
        throw e
    }
}
