/*
 * Shows the sightseeing model courses for the chosen taxi company and sends the selected course on
 * to a details screen. onCreate restores or receives Args, then getModelCourse calls the API, and
 * getHireModelCourseCallback fills the RecyclerView on the main thread. A tap runs
 * isOverCheckTotalTime, which either continues at once or asks the user first. nextActivity then
 * writes the course id into the shared hireOrderDispatchRequest and launches the details screen.
 * An OK return from that screen is passed on as this screen's Result with the same orderId; the
 * back button or a fatal API error finishes with RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans.ERROR_CODE
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireModelCourseManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.modelcourselist.ModelCourseAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.HireCarTypesObject
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult.ResponseModelCourseList
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest.ModelCourseOrder
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity

class SelectModelCourseActivity() : BaseActivity(),OnItemClickListener {
	/**
	 * Set in restoreInstanceState from either the intent or the saved BackUpData. Most methods
	 * dereference it with !!, so it must be assigned before onCreate builds the request.
	 */
	private var args: Args? = null
	/**
	 * Holds the list last shown. It starts empty and is replaced by each API callback. Taps read
	 * it by adapter position, so its modelCourses order must match the rows on screen.
	 */
	private var modelCourse: ResponseModelCourseList = ResponseModelCourseList()

	//-------------------------------------------------------------------
	//   Sub Activity
	//-------------------------------------------------------------------
	private val inputSightseeingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
			StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) {
			LogUtils().d("RESULT_OK")

			result.data!!.run {
				val result = getSerializableExtra("InputSightseeingReservationInfoActivity.Result") as InputSightseeingReservationInfoActivity.Result
				backActivityNextInputSightseeing(result)
			}
		}
	}

	private val reserveDatetimelauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
			StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) {
			LogUtils().d("RESULT_OK")

			result.data!!.run {
				val result = getSerializableExtra("InputHireReserveDatetimeActivity.Result") as InputHireReserveDatetimeActivity.Result
				backActivityNextReserveDatetime(result)
			}
		}
	}

	/**
	 * Registered as a field initializer because registerForActivityResult must be called before
	 * the activity starts. Only RESULT_OK is handled; any other result leaves this screen open for
	 * another choice.
	 */
	private val checkDetailslauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
			StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) {
			LogUtils().d("RESULT_OK")

			result.data!!.run {
				val result = getSerializableExtra("CheckDetailsActivity.Result") as CheckDetailsActivity.Result
				backActivityNextCheckDetails(result)
			}
		}
	}

	//-------------------------------------------------------------------
	//   Activity ライフサイクル
	//-------------------------------------------------------------------
	/**
	 * アクティビティ生成時の処理を行います。
	 * @param savedInstanceState インスタンスの保存
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		LogUtils().d(if (savedInstanceState === null) "first" else "restore")

		super.onCreate(savedInstanceState)

		// Must run before setContentView and getModelCourse, because the API request is built from
		// args.
		restoreInstanceState(savedInstanceState)

		setContentView(R.layout.select_model_course_layout)
		setTabHeader(getString(R.string.select_model_course),HEADER_TYPE.SIGHTSEEING)
		//右上ボタン制御
		CommonFunction.menuHide(this)

		// ヘッダーの戻るボタン
		getBackButton().setOnSingleClickListener {
			// Goes through onBackPressed, so the header button also ends in backActivity and
			// RESULT_CANCELED.
			onBackPressed()
		}

		//セクションタイトル部分作成
		val sectionLayout = findViewById<LinearLayout>(R.id.LinearLayoutSection)
		// Inflating into sectionLayout attaches the section header, which is what lets the
		// following findViewById calls find list_section and section_title.
		layoutInflater.inflate(R.layout.select_list_section,sectionLayout)

		val listLayout = findViewById<LinearLayout>(R.id.list_section)
		listLayout.setBackgroundColor(getColor(R.color.color_FBE2E6))

		val titleText = findViewById<TextView>(R.id.section_title)
		titleText.setTextColor(getColor(R.color.color_EB6D80))
		titleText.setText(R.string.section_sightseeing_modelcourse)


		//画面表示
		getModelCourse()

	}

	/**
	 * 保存された状態を復元します。
	 * @param savedInstanceState インスタンスの保存
	 */
	private fun restoreInstanceState(savedInstanceState: Bundle?) {
		LogUtils().d()
		// The key check separates a restore that carries this screen's backup from a first start.
		// On a restore, resetInputData is skipped, so the ModelCourseOrder already in the request
		// is kept.
		if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
			// バックアップデータから取得する
			args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
		} else {
			// 前画面のデータ
			args = intent.getSerializableExtra(Args.KEY) as Args
			// On a first start the request gets a fresh ModelCourseOrder. nextActivity relies on
			// it being non-null when it stores the chosen id.
			resetInputData()
		}
	}

	/**
	 * 入力項目をクリアします。
	 */
	private fun resetInputData() {
		LogUtils().d()
		args!!.hireOrderDispatchRequest!!.hireOrderDispatch.modelCourseOrder = ModelCourseOrder()
	}

	/**
	 * モデルコース取得APIを発行します。
	 */
	private fun getModelCourse() {
		LogUtils().d()
		// This progress indicator is dismissed inside the callback's runOnUiThread block, whatever
		// the outcome.
		Utils.showProgress(this, layoutInflater)
		val sp = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
		//リクエスト値
		val request = GetHireModelCourseRequest()
		// The company code is a fixed string. The app key comes from the preferences opened above,
		// and the taxi company code from the request passed in through args.
		request.getHireModelCourse.appCompanyCode = "000001"
		request.getHireModelCourse.appKey = Utils.getAppKey(sp)
		request.getHireModelCourse.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
		request.getHireModelCourse.languageCode = LangUtil().GetLanguageCode()
		//API実行
		GetHireModelCourseManager(this, sp, request) {
			getHireModelCourseCallback(it)
		}.startProcess(PROCESS_NAME.GET_HIRE_MODEL_COURSE, PROCESS_NAME.GET_HIRE_MODEL_COURSE)
	}

	/**
	 * モデルコース取得APIのコールバック。
	 * @param result 処理結果
	 */
	private fun getHireModelCourseCallback(result: ConnectionHelper2.Companion.Result<GetHireModelCourseResult>) {
		LogUtils().d(result.status.toString())

		// 前処理
		var response: ResponseModelCourseList? = null
		var errorTitle = ""
		var errorMessage = ""
		var notData = false
		var timeout = false

		val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
		// When data is null the code falls back to OTHER_ERROR, so the title and message lookups
		// below still get a code.
		val errorCode = result.data?.errorCode ?: ERROR_CODE.OTHER_ERROR.value

		// 処理結果に応じて動作を変える
		when (result.status) {
			ConnectionHelper2.Companion.Result.Status.SUCCESS -> when (result.data?.success) {
				true -> when (result.data?.response) {
					null -> {
						LogUtils().d("API処理成功:レスポンス無し")
						notData = true
					}
					else -> {
						LogUtils().d("API処理成功:")
						response = result.data?.response
					}
				}
				else -> when (result.data?.errorCode) {
					ERROR_CODE.NOT_DATA.value -> {
						LogUtils().d("API処理失敗:該当データなし")
						notData = true
					}
					else -> {
						LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
						errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
						errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
					}
				}
			}
			ConnectionHelper2.Companion.Result.Status.FAILED -> {
				errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
				errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
			}
			ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
				LogUtils().d("タイムアウト:")

				timeout = true
				errorTitle = getString(R.string.common_dialog_title_connecterror)
				errorMessage = getString(R.string.common_dialog_message_timeout)
			}
			else -> {}
		}

		// 後処理
		runOnUiThread {
			Utils.dismissProgress()
			// The checks run in order: response first, then notData, then timeout. The final
			// branch covers FAILED, the other error codes and any status not listed above; an
			// unlisted status reaches it with both texts still empty.
			when {
				response != null -> {
					modelCourse = response!!
					setModelCourse(modelCourse)
				}
				notData -> {
					modelCourse = ResponseModelCourseList()
					setModelCourse(modelCourse)
				}
				// A timeout keeps the screen open with an empty list and only informs the user.
				// The last branch instead leaves the screen when its close button is pressed.
				timeout -> {
					modelCourse = ResponseModelCourseList()
					setModelCourse(modelCourse)
					Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close))
				}
				else -> Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close), { _, _ ->
					backActivity()
				})
			}
		}
	}

	/**
	 * モデルコース一覧を設定します。
	 * @param modelCourse モデルコース一覧
	 */
	private fun setModelCourse(modelCourse: ResponseModelCourseList) {
		LogUtils().d()
		// An empty list returns before any layout manager or adapter is set, so the RecyclerView
		// draws nothing.
		if (modelCourse.modelCourses.size == 0) {
			return
		}
		var layoutManager = LinearLayoutManager(this)
		val recyclerView = findViewById<RecyclerView>(R.id.listViewCourseSelect)
		recyclerView.layoutManager = layoutManager

		// 区切り線
		val dividerId = getDrawable(R.drawable.list_divider)
		val dividerInsetRL = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
		// The divider is inset on the left and right by the same margin, with no inset on the top
		// or bottom.
		val divider = InsetDrawable(dividerId, dividerInsetRL, 0, dividerInsetRL, 0)
		// A LinearLayoutManager built from a context alone is vertical, which matches the
		// layoutManager set above.
		val decoration = DividerItemDecoration(this, LinearLayoutManager(this).orientation)
		decoration.setDrawable(divider)
		recyclerView.addItemDecoration(decoration)

		val courseListAdapter = ModelCourseAdapter()
		courseListAdapter.setList(modelCourse.modelCourses)
		// This activity is the click listener, so taps arrive in onItemClickListener with the row
		// position.
		courseListAdapter.setOnItemClickListener(this);
		recyclerView.adapter = courseListAdapter
	}
	/**
	 * Only args are saved. modelCourse is not saved, so after a restore onCreate fetches the list
	 * again.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		LogUtils().d()

		super.onSaveInstanceState(outState)

		// バックアップデータを保存する
		val saveData = BackUpData()
		saveData.args = this.args
		// saveData.args is the same object as this.args, so firstFlag also becomes true on this
		// activity's live args.
		saveData.args!!.firstFlag = true
		outState.putSerializable(BackUpData.KEY, saveData)
	}

	//-------------------------------------------------------------------
	//   UI イベント
	//-------------------------------------------------------------------
	/**
	 * クリックしたアイテムの位置(position)を受け取ります。
	 * @param v アイテムのView
	 * @param pos クリックしたアイテムのposition
	 */
	override fun onItemClickListener(v: View, pos: Int) {
		LogUtils().d(pos.toString())
		Utils.showProgress(this, layoutInflater)
		// On the true path the progress indicator is dismissed here. On the false path it is
		// dismissed inside the posted block, before the dialog appears.
		if(isOverCheckTotalTime(pos)) {
			Utils.dismissProgress()
			nextActivity(pos)
		}
	}

	/**
	 * 総予定時間の判定処理
	 * @return Boolean 判定結果
	 */
	private fun isOverCheckTotalTime(pos: Int): Boolean {
		// Returns true when either datetime is blank, or when the planned span and the course's
		// needed time differ by less than 60 in either direction. Otherwise it shows a
		// confirmation dialog and returns false, so any further navigation happens from the
		// dialog's continue button.
		LogUtils().d()
		args!!.hireOrderDispatchRequest!!.hireOrderDispatch.run {
			val reserveDatetime = reserveDatetime
			if(reserveDatetime.isNullOrBlank()) {
				return true
			}
			val endDatetime = endDatetime
			if(endDatetime.isNullOrBlank()) {
				return true
			}
			val realTime = Utils.diffTimeIso(reserveDatetime, endDatetime, 2)
			// hourNeeds is multiplied by 60 and rounded up to a whole number. For example, 2.25
			// becomes 135, and 1.01 gives 60.6, which rounds up to 61.
			val compareTime = modelCourse.modelCourses[pos].hourNeeds.multiply(BigDecimal(60)).setScale(0, RoundingMode.UP).toLong()
    		val totalTime = realTime - compareTime
			// Both bounds are exclusive. With realTime 150 and compareTime 135 the difference is
			// 15, so the result is true. With realTime 240 the difference is 105, which opens the
			// dialog, as do exactly 60 and -60.
			if (totalTime > -60 && totalTime < 60 ) {
				return true
			} else {
				//画面表示
				runOnUiThread {
					Utils.dismissProgress()
					// The close button only dismisses the dialog, leaving the list open for
					// another choice. The continue button calls nextActivity with the same
					// position.
					Utils.showErrorDialog(
							this@SelectModelCourseActivity,
							getString(R.string.valid_title_orderenddatetimeregulations),
							getString(R.string.valid_message_orderenddatetimeshorttime),
							getString(R.string.btn_close),
							{ dialog, _ -> dialog.dismiss() },
							getString(R.string.btn_continue)
							) { _, _ ->
								nextActivity(pos)
							}
				}

				return false
			}
		}
	}

	private fun nextActivity(pos: Int) {
		LogUtils().d()
		// The id is written into the shared request object, so the details screen and the screens
		// after it see the chosen course.
		args!!.hireOrderDispatchRequest!!.hireOrderDispatch.modelCourseOrder!!.modelCourseId = modelCourse.modelCourses[pos].modelCourseId
		nextActivityCheckDetails(pos)
	}

	/**
	 * モデルコースが選ばれたら観光予約情報入力画面へ進みます。
	 */
	private fun nextActivityInputSightseeing(pos: Int) {
		LogUtils().d()
		val args = InputSightseeingReservationInfoActivity.Args(0).apply {
			firstFlag = true
			hireOrderDispatchRequest = this@SelectModelCourseActivity.args!!.hireOrderDispatchRequest
			hireCarTypesObject = this@SelectModelCourseActivity.args!!.hireCarTypesObject
			modelCourse = this@SelectModelCourseActivity.modelCourse.modelCourses[pos]
		}
		val intent = Intent(this, InputSightseeingReservationInfoActivity::class.java).apply {
			putExtra("InputSightseeingReservationInfoActivity.SendData", args)
		}
		inputSightseeingLauncher.launch(intent)
	}

	private fun backActivityNextInputSightseeing(result: InputSightseeingReservationInfoActivity.Result) {
		LogUtils().d("orderId: " + result.orderId)
		val result = SelectModelCourseActivity.Result().apply {
			orderId = result.orderId
		}
		val data = Intent().apply {
			putExtra(SelectModelCourseActivity.Result.KEY, result)
		}
		setResult(RESULT_OK, data)
		finish()
	}

	/**
	 * モデルコースが選ばれたら予約日時入力画面へ進みます。
	 */
	private fun nextActivityReserveDatetime(pos: Int) {
		LogUtils().d()
		val args = InputHireReserveDatetimeActivity.Args(0).apply {
			firstFlag = true
			hireOrderDispatchRequest = this@SelectModelCourseActivity.args!!.hireOrderDispatchRequest
			explanation = getString(R.string.sightseeinghire_inputhirereservedatetime_label_explain)
			typeName = "SightseeingHire"
			headerType = HEADER_TYPE.SIGHTSEEING
			modelCourse = this@SelectModelCourseActivity.modelCourse.modelCourses[pos]
		}
		val intent = Intent(this, InputHireReserveDatetimeActivity::class.java).apply {
			putExtra("InputHireReserveDatetimeActivity.SendData", args)
		}
		reserveDatetimelauncher.launch(intent)
	}

	/**
	 * 予約日時入力から戻ってきた際に呼び出されるコールバックです。
	 * @param result 戻り結果パラメータ
	 */
	private fun backActivityNextReserveDatetime(result: InputHireReserveDatetimeActivity.Result) {
		LogUtils().d("orderId: " + result.orderId)
		val result = SelectModelCourseActivity.Result().apply {
			orderId = result.orderId
		}
		val data = Intent().apply {
			putExtra(SelectModelCourseActivity.Result.KEY, result)
		}
		setResult(RESULT_OK, data)
		finish()
	}

	private fun nextActivityCheckDetails(pos: Int) {
		LogUtils().d()
		// The details screen receives the course's webUrl, the same request object and the course
		// entry itself.
		val args = CheckDetailsActivity.Args().apply {
			url = this@SelectModelCourseActivity.modelCourse.modelCourses[pos].webUrl
			hireOrderDispatchRequest = this@SelectModelCourseActivity.args!!.hireOrderDispatchRequest
			headerType = HEADER_TYPE.SIGHTSEEING
			headerTitle = getString(R.string.select_model_course_details)
			modelCourse = this@SelectModelCourseActivity.modelCourse.modelCourses[pos]
		}
		val intent = Intent(this, CheckDetailsActivity::class.java).apply {
			putExtra("CheckDetailsActivity.SendData", args)
		}
		// The result comes back through checkDetailslauncher into backActivityNextCheckDetails.
		checkDetailslauncher.launch(intent)
	}

	/**
	 * 詳細確認画面から戻ってきた際に呼び出されるコールバックです。
	 * @param result 戻り結果パラメータ
	 */
	private fun backActivityNextCheckDetails(result: CheckDetailsActivity.Result) {
		LogUtils().d("orderId: " + result.orderId)
		// Forwards the orderId from the details screen, so this screen's caller receives the order
		// created further along the chain, with RESULT_OK.
		val result = SelectModelCourseActivity.Result().apply {
			orderId = result.orderId
		}
		val data = Intent().apply {
			putExtra(SelectModelCourseActivity.Result.KEY, result)
		}
		setResult(RESULT_OK, data)
		finish()
	}

	/**
	 * 呼び出し元の画面に戻ります。
	 */
	private fun backActivity() {
		LogUtils().d()
		// An empty Result, whose orderId is empty, is still attached, so callers reading
		// Result.KEY find an object even on RESULT_CANCELED.
		val result = Result()
		val data = Intent().apply {
			putExtra(Result.KEY, result)
		}
		setResult(RESULT_CANCELED, data)
		finish()
	}

	/**
	 * 戻るボタン押下時のイベント。
	 */
	@Suppress("OVERRIDE_DEPRECATION")
	override fun onBackPressed() {
		// super is not called, so every back press ends in backActivity with a result set.
		LogUtils().d()
		backActivity()
	}

	//-------------------------------------------------------------------
	//   各種定義
	//-------------------------------------------------------------------
	/**
	 * 本画面のパラメータ情報
	 */
	class Args(id: Int) : CommonArgs.BaseArgs(id) {
		override var activityID = id

		companion object {
			/**
			 * restoreInstanceState reads the caller's Args from the intent under this key.
			 */
			const val KEY = "SelectModelCourseActivity.SendData"
		}

		/**
		 * onSaveInstanceState sets this flag to true whenever state is saved.
		 */
		var firstFlag:Boolean = true
		var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
		var hireCarTypesObject: HireCarTypesObject? = null
	}

	/**
	 * 本画面の戻り値情報
	 */
	class Result: Serializable {
		companion object {
			const val KEY = "SelectModelCourseActivity.Result"
		}
		var orderId: String = ""
	}

	/**
	 * 画面回転用バックアップデータ
	 */
	class BackUpData: Serializable {
		companion object {
			/**
			 * The same key is used to check for the backup and to read it in restoreInstanceState.
			 */
			const val KEY = "SelectModelCourseActivity.BackUp"
		}
		var args: Args? = null
	}
}
