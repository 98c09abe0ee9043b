package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferOrderHistoryDetailManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.OrderDispatchManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

class InputReservationInfoATActivity : BaseActivity() {
	private lateinit var preferences: SharedPreferences
	var startArgs = StartArgs()
	companion object
	/**
	 * 注文結果画面結果(InputReservationInfoATAResult)を返します。
	 * @param orderResult OrderDispatchResult.ResultOrder
	 * @param dialog DialogInterface?()
	 * @param which Int()
	 */
	private fun returnOrderResult(orderResult: OrderDispatchResult.ResultOrder, dialog: DialogInterface?, which: Int) {
		// The order id comes from the argument, while the request and extension are the ones this
		// screen was started with.
		val result1 = InputReservationInfoATAResult()
		result1.orderId = orderResult.orderId
		result1.orderDispatchRequest = startArgs.orderDispatchRequest
		result1.inputExtension = startArgs.inputExtension
		val intent = Intent()
		// The extra is stored under a plain string key, and whoever reads the result must use the
		// same key.
		intent.putExtra("InputReservationInfoATAResult", result1)
		setResult(Activity.RESULT_OK, intent)
		finish()
	}
	/**
	 * 注文失敗ダイアログを表示します
	 * @param activity 予約情報入力画面
	 */
	private fun showOrderFailedDialog(activity: InputReservationInfoATActivity) {
		// The progress indicator is closed before the dialog is shown so the two are not on screen
		// together.
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				activity.getString(R.string.common_dialog_title_info),
				activity.getString(R.string.common_dialog_message_orderfailed),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					activity.endAcceptButton()
				})
	}
	/**
	 * 注文エラーダイアログを表示します
	 * @param activity 予約情報入力画面
	 * @param companyCode 会社コード
	 * @param errorCode SmartApiレスポンスのエラーコード
	 */
	private fun showOrderErrorDialog(
			activity: InputReservationInfoATActivity,
			companyCode: String?,
			errorCode: String,
			order: OrderDispatchResult.ResultOrder) {
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				Utils.getErrorTitle(activity, companyCode, errorCode),
				Utils.getErrorMessage(activity, companyCode, errorCode),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					dialog.dismiss()
					activity.cancelOrder(order.orderId)
					activity.endAcceptButton()
				})
	}
	/**
	 * 注文エラーダイアログを表示します
	 * @param activity 予約情報入力画面
	 * @param companyCode 会社コード
	 * @param errorCode SmartApiレスポンスのエラーコード
	 */
	private fun showOrderErrorDialogRetry(
			activity: InputReservationInfoATActivity,
			companyCode: String?,
			errorCode: String,
			order: OrderDispatchResult.ResultOrder) {
		Utils.dismissProgress()
		Utils.showErrorDialog(activity,
				Utils.getErrorTitle(activity, companyCode, errorCode),
				Utils.getErrorMessage(activity, companyCode, errorCode),
				activity.getString(R.string.btn_close),
				DialogInterface.OnClickListener{ dialog, which ->
					dialog.dismiss()
					activity.cancelOrder(order.orderId)
					activity.endAcceptButton()
				})
	}
	/**
	 * 注文実行（復路）
	 */
	private fun orderDispatchFukuro(orderResultOuro: OrderDispatchResult.ResultOrder) {
		// リクエスト生成
		val orderDispatchRequest = OrderDispatchRequest()
		// The return-leg request is derived from the outbound order's result.
		orderDispatchRequest.orderDispatch = createFukuroOrderRequest(orderResultOuro)
		// 通信要求
		val orderDispatchManager = OrderDispatchManager(
				this,
				preferences,
				orderDispatchRequest,
				{ result ->
					// このラムダ式はHTTP通信スレッドで実行されるため,UIスレッドで改めて実行する
					runOnUiThread {
						orderDispatchFukuroCallback(result, orderResultOuro)
					}
				}
		)
		// The callback arrives on the HTTP thread and is posted back to the UI thread before it is
		// handled.
		orderDispatchManager.start()
	}
	/**
	 * 注文実行（復路）のコールバックです。
	 * @param result ConnectionHelper.Companion.Result<OrderDispatchResult>
	 * @param orderResultOuro OrderDispatchResult.ResultOrder
	 */
	private fun orderDispatchFukuroCallback(
			result: ConnectionHelper.Companion.Result<OrderDispatchResult>,
			orderResultOuro: OrderDispatchResult.ResultOrder) {
		LogUtils().d()
		val status = result.status
		// This is null when companyCodes is empty, and the error title and message helpers take it
		// as nullable.
		val companyCode = startArgs.orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
		// When no response body was parsed, as with FAILED or TIMEOUT, the error code falls back
		// to OTHER_ERROR for the dialog lookup.
		val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
		when (status) {
			ConnectionHelper.Companion.Result.Status.SUCCESS -> {
				// HTTP処理成功。API実行成否は未確認。
				LogUtils().d("HTTP成功:")
				if (result.data!!.success) {
					// API実行成功。
					val order = result.data!!.response!!
					// 配車情報取得APIで注文履歴チェックを行う
					onOrderDispatchFukuroSucceeded(order, orderResultOuro)
				} else {
					// API実行失敗。
					LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
					// This callback already runs on the UI thread (see orderDispatchFukuro), so
					// this block runs at once.
					runOnUiThread {
						val requestResult = result.data!!
						Utils.dismissProgress()
						// 注文エラーダイアログを表示する
						if (requestResult.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
							Utils.showErrorDialog(this,
									requestResult.response?.displayErrorTitle!!,
									requestResult.response?.displayErrorMessage!!,
									getString(R.string.btn_close),
									DialogInterface.OnClickListener { dialog, which ->
										dialog.dismiss()
										// Only the outbound order is cancelled on this and the
										// other failure paths, because they have no return order
										// id.
										cancelOrder(orderResultOuro.orderId)
										endAcceptButton()
									})
						} else {
							Utils.showErrorDialog(this,
									Utils.getErrorTitle(this, companyCode, errorCode),
									getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)),
									getString(R.string.btn_close),
									DialogInterface.OnClickListener { dialog, which ->
										dialog.dismiss()
										cancelOrder(orderResultOuro.orderId)
										endAcceptButton()
									})
						}
					}
				}
			}
			ConnectionHelper.Companion.Result.Status.FAILED -> {
				// HTTP処理エラー。API呼び出し自体が失敗。
				val phpErrorCode = ConnectionHelper.getResponseCode()
				LogUtils().d("HTTPエラー: $phpErrorCode")
				runOnUiThread {
					Utils.dismissProgress()
					Utils.showErrorDialog(this,
							Utils.getErrorTitle(this, companyCode, errorCode),
							getString(R.string.common_dialog_message_orderfaileddetail, Utils.getErrorMessage(this, companyCode, errorCode)),
							getString(R.string.btn_close),
							DialogInterface.OnClickListener{ dialog, which ->
							dialog.dismiss()
								cancelOrder(orderResultOuro.orderId)
								endAcceptButton()
							})
				}
			}
			ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
				// タイムアウト
				LogUtils().d("タイムアウト:")
				runOnUiThread {
					Utils.dismissProgress()
					// タイムアウトを表示
					Utils.showErrorDialog(this,
							getString(R.string.common_dialog_title_connecterror),
							getString(R.string.common_dialog_message_hireorderdispatchtimeout),
							getString(R.string.btn_close),
							DialogInterface.OnClickListener{ dialog, which ->
								dialog.dismiss()
								// On timeout the return order's outcome is unknown, yet only the
								// outbound order is cancelled.
								cancelOrder(orderResultOuro.orderId)
								endAcceptButton()
							})
				}
			}
			else -> {}
		}
	}
	/**
	 * 注文実行（復路）が成功した際に呼ばれます。
	 * @param result リクエスト結果
	 * @param orderResultOuro 往路の注文結果
	 */
	private fun onOrderDispatchFukuroSucceeded(result: OrderDispatchResult.ResultOrder, orderResultOuro: OrderDispatchResult.ResultOrder) {
		// 配車情報取得。
		Thread.sleep(1000L)
		// The check starts at count 1 and gives up once count passes 15, so at most 15 history
		// lookups are made for one return order. The one-second pause above runs on the UI thread,
		// because this path is reached from the runOnUiThread callback.
		checkOrderHistoryResultFukuro(result, orderResultOuro, 1)
	}
	/**
	 * 配車情報取得APIで注文履歴をチェックする（復路）
	 * @param result 注文を実行したときのレスポンスデータ
	 * @param orderResultOuro 注文を実行したときのレスポンスデータ
	 * @param count APIの実行回数（再帰するとき、回数を加算する）
	 */
	private fun checkOrderHistoryResultFukuro(
			result: OrderDispatchResult.ResultOrder,
			orderResultOuro: OrderDispatchResult.ResultOrder,
			count: Int) {
		// 注文履歴情報取得できなかったら失敗とする
		if (count > 15) {
			// 注文失敗通知
			runOnUiThread {
				Utils.dismissProgress()
				Utils.showErrorDialog(this,
						getString(R.string.common_dialog_title_info),
						getString(R.string.common_dialog_message_orderfailed),
						getString(R.string.btn_close),
						DialogInterface.OnClickListener { dialog, which ->
							dialog.dismiss()
							// On giving up, both orders are cancelled. The outbound order was
							// already placed, and the return order exists but was never confirmed
							// by the history lookup.
							cancelOrder(orderResultOuro.orderId)
							cancelOrder(result.orderId)
							endAcceptButton()
						})
			}
			return
		}
		// リクエスト生成
		val getAirportTransferOrderHistoryDetailRequest = GetAirportTransferOrderHistoryDetailRequest()
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.appKey = Utils.getAppKey(preferences)
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.languageCode = LangUtil().GetLanguageCode()
		// History is looked up by the return order's id, not the outbound one.
		getAirportTransferOrderHistoryDetailRequest.getAirportTransferOrderHistoryDetail.orderId = result.orderId
		// 通信要求
		val getAirportTransferOrderHistoryDetailManagerFukuro = GetAirportTransferOrderHistoryDetailManager(
				this,
				preferences,
                getAirportTransferOrderHistoryDetailRequest,
				{getAirportTransferOrderHistoryDetailManagerFukuroCallback(result, it, count, orderResultOuro)}
		)
		// The count is passed to the callback unchanged; the limit is enforced only at the top of
		// this method.
		getAirportTransferOrderHistoryDetailManagerFukuro.startProcess()
		return
	}
}
