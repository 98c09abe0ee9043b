package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

/**
 * Screen for editing golf pack reservation details. Both launchers are created as field
 * initializers because AndroidX requires registerForActivityResult to be called before the
 * activity reaches STARTED.
 */
class InputGolfPackReservationInfoActivity : BaseActivity() {

    // ============================================
    // メンバ変数
    // ============================================
    private var args: Args? = null                  // 引数

    // ゴルフ場画面ランチャー
    private val golfFieldLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onGolfFieldResult(result)
        }

    // 出発位置画面ランチャー
    private val departureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onDepartureResult(result)
        }

    // ============================================
    // オーダー表示
    // ============================================

    // 注文時刻表示
    private fun displayOrderTime() {
        LogUtils().d()

        // A blank reserve time shows an empty field instead of being passed to isoToOrderTime.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.orderTime).text = ""
        } else {
            // 注文時刻を編集する
            findViewById<AppCompatTextView>(R.id.orderTime).text = Utils.getDayTimesString(Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime))
        }
    }

    // 使用時間表示
    private fun displayUsageTime() {
        LogUtils().d()

        // Usage time needs both ends. If either is blank, the field is cleared rather than passing
        // a blank value to diffTimeIso.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank() || args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.usageTime).text = ""
        } else {
            // 使用時間を取得
            val iTime = Utils.diffTimeIso(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime,
                                      args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime,
                                      2).toInt()

            // The value is split into a quotient and a remainder of 60. For example, 135 gives 2
            // and 15. A negative difference gives negative parts, because Kotlin division
            // truncates toward zero (-75 gives -1 and -15).
            findViewById<AppCompatTextView>(R.id.usageTime).text = Utils.getTimesString(
                    iTime / 60, iTime % 60)
        }
    }

    // 終了時刻表示
    private fun displayOrderEndTime() {
        LogUtils().d()

        // A blank end time shows an empty field instead of being passed to isoToOrderTime.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        } else {
            // 終了時刻を編集する
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime))
        }
    }

    // ============================================
    // ゴルフ場選択
    // ============================================

    // ゴルフ場行タッチ
    private fun setGolfFieldRowOnClickListener(row : LinearLayout) {
        LogUtils().d()

        row.setOnSingleClickListener {
            startGolfFieldRowActivity()
        }
    }

    // ゴルフ場行画面起動
    private fun startGolfFieldRowActivity() {
        LogUtils().d()

        // 画面起動
        val golfpackArgs = SelectGolfPackLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode           // 事業者コード
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime       // 予約日時
            titleText = getString(R.string.title_text_other_golf)       // タイトル
            expandingButtonText = getString(R.string.accept_text_other_golf)
            specifyButtonText =getString(R.string.accept_up_text_other_golf)
            hiremodeText = getString(
                R.string.common_dialog_text_golfcourseorder
            )
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder           // ロケーション設定

            hiremode = Constans.HIRE_MODE.MODE_GOLF     // ハイヤーモード
            typeName = "GolfPack"

            // The company master gives the map's starting latitude and longitude for the selection
            // screen.
            val hireCompanyMaster = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)    // 事業者情報

            // マスタからデフォルト会社緯度経度を設定
            latitude = hireCompanyMaster.defaultLatitude
            longitude = hireCompanyMaster.defaultLongitude


        }
        val i = Intent(this, SelectGolfPackLocationActivity::class.java)
        // This extra key must match the key read back in onGolfFieldResult, or the result is
        // dropped as null.
        i.putExtra("SelectGolfPackLocationActivity.SendData", golfpackArgs)
        golfFieldLauncher.launch(i)
    }

    // ゴルフ場画面からの戻り
    private fun onGolfFieldResult(result: ActivityResult) {
        // A cancelled or failed result leaves golfCourseOrder and the display unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val golfpackArgs =
                    result.data?.getSerializableExtra("SelectGolfPackLocationActivity.SendData") as SelectGolfPackLocationActivity.Args?
            if (golfpackArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder = golfpackArgs.locationset!!

                // ゴルフ場名を表示
                displayGolfField()
            }
        }
    }

    // ゴルフ場名表示
    private fun displayGolfField() {
        LogUtils().d()

        // No golf course selected yet shows an empty field.
        findViewById<AppCompatTextView>(R.id.orderGolfField).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder?.displayAddress ?: ""
    }

    // ============================================
    // 出発行選択
    // ============================================

    // 出発行タッチ
    private fun setDepartureRowOnClickListener(row: LinearLayout) {
        LogUtils().d()
        row.setOnSingleClickListener {
            startDepartureRowActivity()
        }
    }

    // 出発行画面起動
    private fun startDepartureRowActivity(){
        LogUtils().d()

        // 画面起動
        val selectArgs = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode           // 事業者コード
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime       // 予約日時
            titleText = getString(R.string.title_text_other_start)
            expandingButtonText = getString(R.string.accept_text_other_start)
            specifyButtonText = getString(R.string.accept_up_text_other_start)
            hiremodeText = getString(R.string.common_dialog_text_departure)
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure               // ロケーション設定

            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_START
            typeName = "GolfPack"
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_pickup)


            val hireCompanyMaster = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)    // 事業者情報

            // マスタからデフォルト会社緯度経度を設定
            latitude = hireCompanyMaster.defaultLatitude
            longitude = hireCompanyMaster.defaultLongitude


        }
        val i = Intent(this, SelectHireLocationActivity::class.java)
        // This extra key must match the key read back in onDepartureResult.
        i.putExtra("SelectHireLocationActivity.SendData", selectArgs)
        departureLauncher.launch(i)
    }

    // 出発位置画面からの戻り
    private fun onDepartureResult(result: ActivityResult) {
        // On RESULT_OK the fee is redrawn even when no Args came back.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val selectArgs =
                    result.data?.getSerializableExtra("SelectHireLocationActivity.SendData") as SelectHireLocationActivity.Args?
            if (selectArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = selectArgs.locationset!!

                // 出発地点を表示
                displayDeparture()

                // 表示内容があれば編集
                if ((selectArgs.pickupLocation.isNullOrBlank() == false) &&
                    (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo.isNullOrBlank())
                ){
                    // メモがなければ
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = selectArgs.pickupLocation
                }

            }

            // 金額を表示
            displayFee()
        }

        // This runs for every result, including cancelled ones.
        displayResetStoppingDelete()
    }

    // 出発地点表示
    private fun displayDeparture() {
        LogUtils().d()

        findViewById<AppCompatTextView>(R.id.departurePoint).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    // 出発位置注意事項画面からの戻り
    private fun onDepartureAttensionResult(result: ActivityResult) {
        // On RESULT_OK with Args, the memo is replaced by the returned text, even if that text is
        // blank.
        if (result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 引数を取得
            val textArgs =
                    result.data?.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
            if (textArgs != null) {
                // 予約情報に展開する
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = textArgs.initialText
            }
        }
    }

}
