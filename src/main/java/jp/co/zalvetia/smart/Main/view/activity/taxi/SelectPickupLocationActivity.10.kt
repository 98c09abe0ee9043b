package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

class SelectPickupLocationActivity : BaseActivity()
{
    // クラス内宣言
    class SelectPickupLocationResult : Serializable {
        companion object {
            /**
             * Callers read this screen's result from the intent under this key. Both sides must
             * use the same string.
             */
            const val KEY : String = "SelectPickupLocationResult"
        }

        // 配車ID
        var orderId : String ? = null
    }

    // 引数
    class SelectPickupLocationArgs(id : Int) : CommonArgs.BaseArgs(id) {

        companion object {
            const val KEY: String = "SelectPickupLocationActivity.SendData"
        }

        /**
         * The ID passed to the constructor is kept here as the screen's activity ID.
         */
        override var activityID : Int = id

        // 最初に来たか
        var firstFlag : Boolean = true

        // 配車電文
        var orderDispatchRequest : OrderDispatchRequest = OrderDispatchRequest()

        // 空車
        var needsToShowEmptyCars : Boolean = false

        // 迎車ポイントのある領域外か
        var pickupLocationIsOutBusinessArea : Boolean = false

        // 迎車地の会社コード
        var pickupLocationCompanyCode : String ? = null

        // ルート情報
        var routeInfo : GetRouteStatusResult.GetRouteStatusResponseObject ? = null
    }

    // バックアップデータ
    class BackUpData : Serializable {
        companion object {
            /**
             * Saved-state key. It must be the same when saving and restoring, or the backup is not
             * found.
             */
            const val KEY : String = "SelectPickupLocationActivity.BackUp"
        }

        var args: SelectPickupLocationArgs? = null
    }

    // 引数
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

    private var mapService : MapServices = MapServices()
    /**
     * Starts true and is set false in onPause, so empty cars are not fetched while another screen
     * is in front.
     */
    private var isPossibleGetEmptyCars : Boolean = true

    // インスタンス変数（結果ランチャー）
    private var selectInputOrderInfoActivityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleInputOrderInfoResult(this, activityResult)
    }
    /**
     * Every launcher is registered while the activity is being constructed.
     * registerForActivityResult must be called before the activity reaches STARTED, so these
     * cannot move to a click handler.
     */
    private var selectDestinationLocationActivityLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleSelectDestinationLocationResult(this, activityResult)
    }
    private var favoritesTopActivityNextLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleFavoritesTopResult(this, activityResult)
    }
    private var selectDestinationLocationActivityNextLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult: ActivityResult? ->
        this.handleSelectDestinationNextResult(this, activityResult)
    }

    // エラーが発生
    private fun showRouteStatusError(
        self: SelectPickupLocationActivity,
        errorSender: String?,
        errorCode: String
    ) {
        // Title and message are looked up from the sender and code together. The same code can
        // read differently for a different sender.
        val errorTitle : String = Utils.getErrorTitle(self, errorSender, errorCode)
        val errorMessage : String = Utils.getErrorMessage(self, errorSender, errorCode)
        val errorButton : String = self.getString(R.string.btn_close)
        Utils.showErrorDialog(self, errorTitle, errorMessage, errorButton)
    }

    // HTTPタイムアウト
    private fun showRouteStatusTimeout(self: SelectPickupLocationActivity) {

        // A timeout shows fixed connection-error texts. It has no error code to look up, unlike
        // showRouteStatusError.
        val errorTitle : String = self.getString(R.string.common_dialog_title_connecterror)
        val errorMessage : String = self.getString(R.string.common_dialog_message_timeout)
        val errorButton : String = self.getString(R.string.btn_close)
        Utils.showErrorDialog(self, errorTitle, errorMessage, errorButton)
    }

    private fun startInputOrderInfoActivity() {
        val intent : Intent = Intent(this@SelectPickupLocationActivity, InputOrderInfoActivity::class.java)
        val args : InputOrderInfoActivity.InputOrderInfoArgs = InputOrderInfoActivity.InputOrderInfoArgs(2)
        args.firstFlag = true
        // The args travel as an Intent extra. Edits made by the next screen come back only through
        // its result handler, never by changing this object in place.
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        args.routeInfo = this.selectPickupLocationArgs!!.routeInfo
        intent.putExtra("InputOrderInfoActivity.SendData", args)
        this.selectInputOrderInfoActivityLauncher.launch(intent)
    }

    private fun handleInputOrderInfoResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?
    ) {
        // A null result is ignored. An OK result must carry the "InputOrderInfoResult" extra, or
        // the `!!` throws. Its order ID is passed up and this screen closes, so the booking
        // finishes in one step back to the caller.
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                // 配車完了
                val resultData = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult
                val selectPickupLocationResult : SelectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                // 前画面の条件指定変更の可能性がある
                val resultData = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult
                // A CANCELED result that still carries data means the next screen may have changed
                // the order conditions, so its request replaces ours. A CANCELED result without
                // data keeps the current request unchanged.
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    private fun startSelectDestinationLocationActivity() {
        val intent : Intent = Intent(this@SelectPickupLocationActivity, SelectDestinationLocationActivity::class.java)
        val args : SelectDestinationLocationActivity.SelectDestinationLocationArgs = SelectDestinationLocationActivity.SelectDestinationLocationArgs(2)
        args.firstFlag = true
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        args.pickupLocationIsOutBusinessArea = this.selectPickupLocationArgs!!.pickupLocationIsOutBusinessArea
        args.pickupLocationCompanyCode = this.selectPickupLocationArgs!!.pickupLocationCompanyCode
        intent.putExtra("SelectDestinationLocationActivity.SendData", args)
        this.selectDestinationLocationActivityLauncher.launch(intent)
    }

    private fun handleSelectDestinationLocationResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?) {
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                val selectPickupLocationResult : SelectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                // Same rule as the order-info screen: a cancel that comes with data brings back
                // the possibly edited request, and the next launch uses that request.
                val resultData = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    private fun handleFavoritesTopResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?
    ) {
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                // An OK result with no intent, or without the favorites extra, returns quietly.
                // The request stays as it was and no destination screen opens.
                if (result.data == null) {
                    return
                }
                val resultData : FavoritesTopActivity.ResultArgsForMap? =
                    result.data!!.getSerializableExtra("FavoritesTopActivity.ResultArgsForMap")
                        as FavoritesTopActivity.ResultArgsForMap?

                if (resultData == null) {
                    return
                }

                // The destination point can still be null here. It is created first so the
                // location write below does not fail on `!!`.
                if (self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint == null) {
                    self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint = Location()
                }
                // 選択された地点の緯度経度を設定
                self.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.destination.locationPoint!!.location = resultData.favoritePoint!!.location

                // 選択された地点で目的地設定画面を起動する
                self.startSelectDestinationLocationActivityNext()
            }
        }
    }

    /**
     * Picking a destination from favorites always goes through the favorites top screen opened in
     * FROM_MAP mode.
     */
    private fun startFavoritesInputOrderInfoActivity() {
        startFavoritesTopActivityNext()
    }

    // お気に入りTOP画面起動
    private fun startFavoritesTopActivityNext() {

        LogUtils().d()
        val intent : Intent = Intent(this@SelectPickupLocationActivity, FavoritesTopActivity::class.java)
        val startArgs : FavoritesTopActivity.StartArgs = FavoritesTopActivity.StartArgs()
        startArgs.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP

        intent.putExtra("FavoritesTopActivity.StartArgs", startArgs)
        this.favoritesTopActivityNextLauncher.launch(intent)
    }

    // 行き先変更（次に進む）
    private fun startSelectDestinationLocationActivityNext() {

        val intent : Intent = Intent(this@SelectPickupLocationActivity, SelectDestinationLocationActivity::class.java)
        val args : SelectDestinationLocationActivity.SelectDestinationLocationArgs = SelectDestinationLocationActivity.SelectDestinationLocationArgs(2)
        args.firstFlag = true
        args.orderDispatchRequest = this.selectPickupLocationArgs?.orderDispatchRequest
        args.pickupLocationIsOutBusinessArea = this.selectPickupLocationArgs!!.pickupLocationIsOutBusinessArea
        args.pickupLocationCompanyCode = this.selectPickupLocationArgs!!.pickupLocationCompanyCode
        // This is the only difference from startSelectDestinationLocationActivity(). autoNext is
        // set and the result goes to its own launcher, so a favorite picked on the map moves
        // straight on.
        args.autoNext = true
        intent.putExtra("SelectDestinationLocationActivity.SendData", args)
        this.selectDestinationLocationActivityNextLauncher.launch(intent)
    }

    // 行き先変更（次に進む）
    private fun handleSelectDestinationNextResult(
        self: SelectPickupLocationActivity,
        result: ActivityResult?) {
        if (result != null) {
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData : SelectDestinationLocationActivity.SelectDestinationLocationResult = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                val selectPickupLocationResult = SelectPickupLocationResult()
                selectPickupLocationResult.orderId = resultData.orderId
                val resultIntent : Intent = Intent()
                resultIntent.putExtra(SelectPickupLocationResult.KEY, selectPickupLocationResult)
                self.setResult(RESULT_OK, resultIntent)
                self.finish()
            } else if (result.resultCode == Activity.RESULT_CANCELED && result.data != null) {
                val resultData : SelectDestinationLocationActivity.SelectDestinationLocationResult = result.data!!.getSerializableExtra("SelectDestinationLocationResult") as SelectDestinationLocationActivity.SelectDestinationLocationResult
                self.selectPickupLocationArgs!!.orderDispatchRequest = resultData.orderDispatchRequest!!
            }
        }
    }

    override fun onPause() {
        LogUtils().d("onPause: ")
        super.onPause()
        // 画面遷移中は空車取得不可
        this.isPossibleGetEmptyCars = false
        // センターポイントマーカー動作させない
        this.mapService.setMoveCenterMarker(false)
        // 現在地非表示
        this.mapService.stopCurrentLocation()
        // 空車タクシーマーカー削除
        this.mapService.deleteEmptyCarsMarkers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)

        // バックアップデータ保存
        var backUpData = BackUpData()
        // The whole args object, including the edited order request and route info, is saved under
        // BackUpData.KEY. A restored activity can then continue with what the user changed. If
        // args is still null, null is saved.
        backUpData.args = selectPickupLocationArgs

        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    override fun onBackPressed() {
        LogUtils().d("onBackPressed: ")
        // A back press always returns CANCELED with a result whose orderId stays null. The caller
        // therefore gets an intent but no order.
        val result : SelectPickupLocationResult = SelectPickupLocationResult()
        val retIntent : Intent = Intent()
        retIntent.putExtra(SelectPickupLocationResult.KEY, result)
        this.setResult(RESULT_CANCELED, retIntent)
        this.finish()
    }

    private fun onHowToSelectDestinationDialogClick(dialog: DialogInterface, which: Int) {

    }

    private fun onHowToSelectDestinationOutofareaDialogClick(dialog: DialogInterface, which: Int) {

    }
}
