/*
 * Shows a single-field text entry screen whose behaviour is driven by an Args object passed in
 * through the intent under Args.KEY. onCreate reads that Args, sets the field's input filters,
 * keyboard type and layout from settingNumber, and attaches a TextWatcher that copies every edit
 * back into args.initialText. The cancel button, the header back button and the system back key
 * all finish with RESULT_CANCELED. The accept button runs isValidations on the stored text; only
 * if it passes does it finish with RESULT_OK, returning the same mutated Args under Args.KEY.
 * isValidations uses the same settingNumber switch to pick limits, and shows an error dialog when
 * the text fails.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE.NOTHING_COLOR
import jp.co.zalvetia.smart.Main.common.Constans.INPUT_TEXT_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.common.Validations
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleEditorActionListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 自由文字入力画面
 */
class InputTextActivity : BaseActivity() {
	/**
	 * Null until onCreate fills it; later code reaches it through !!. The same instance is edited
	 * in place by the watcher and the type branches, and is handed back as the result.
	 */
	private var args: Args? = null

	/**
	 * @see android.app.Activity.onCreate
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		LogUtils().d()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.input_text_layout)

		if (intent != null) {
			//intentから取得
			val setMstDataIntent = intent.getSerializableExtra(Args.KEY)
			if (setMstDataIntent != null) {
				// The cast throws ClassCastException if the extra under Args.KEY is some other
				// Serializable type.
				val setMstData = setMstDataIntent as Args

				if (this.args != null) {
					//値を保持
					//デバイス回転時
					if (!this.args!!.firstFlag) {
						// 初回以降
						this.args!!.initialText = setMstData.initialText
						// With firstFlag already false, only the text and the input type are taken
						// from the intent; other kept fields such as inputLength stay as they
						// were.
						this.args!!.settingNumber = setMstData.settingNumber
					} else {
						// 初回
						// 初回時の値を保持
						this.args = setMstData
					}
				} else {
					// 通常動作
					this.args = setMstData
				}
			} else {
				// This Args has a null settingNumber, so the when below reaches its null branch
				// and throws IllegalArgumentException.
				this.args = Args(0)
			}
		}
		//タイトル
		this.setTabHeader(this.args!!.headerTitle, this.args!!.headerType)
		//メニューを非表示
		CommonFunction.menuHide(this)
		//戻るボタン押下時
		this.backButton.setOnSingleClickListener {
			//キャンセルボタン押下
			//結果をセット
			this.setResult(Activity.RESULT_CANCELED)
			//閉じる
			this.finish()
		}
		// 説明文
		val textView = findViewById<TextView>(R.id.explanation)
		textView.text = this.args!!.explanation

		//テキストエリア
		val editText = findViewById<EditText>(R.id.textBox)
		editText.hint = this.args!!.textHint

		//初期値ごとに設定を変える
		when (args!!.settingNumber) {

			//通常姓名
		INPUT_TEXT_TYPE.NAME, INPUT_TEXT_TYPE.KANJI_NAME -> {
				// Fixed at 15 whatever the caller passed, and enforced only by isValidations,
				// because this branch adds no LengthFilter.
				this.args!!.inputLength = 15
				// 絵文字を除去するフィルター
				val filters = editText.filters
				// Android calls each InputFilter with the inserted text as source; returning it
				// unchanged or with emoji stripped replaces what gets inserted. If
				// Utils.removeEmoji returns null, the original text is kept.
				val emojiFilter = InputFilter { source, _, _, _, _, _ ->
					val filteredSource = Utils.removeEmoji(source) ?: source
					filteredSource
				}
				editText.filters = filters + emojiFilter

				editText.inputType = InputType.TYPE_CLASS_TEXT
				editText.maxLines = 1
			}
			//フリガナ
		INPUT_TEXT_TYPE.KANA_NAME -> {
				this.args!!.inputLength = 15
				//全角カタカナ・長音・スペース以外弾く
				if(this.args!!.isFilters){
					// matches needs the whole inserted chunk to fit, so pasting "アイa" drops all
					// three characters, not just "a". A deletion passes an empty source, which
					// fails the + pattern, and returning "" still lets it delete.
					val filter = InputFilter { source, _, _, _, _, _ ->
						if (!source.matches(Regex("([ァ-ヶ]|[ー]|　| )+"))) {
							//空文字に置き換え
							return@InputFilter ""
						} else {
							return@InputFilter source
						}
					}
					// Assigning a new array discards any filters already on the field, such as a
					// maxLength from the layout.
					editText.filters = arrayOf(filter)
				}
				//半角スペースを全角スペースに変換するフィルター

				val filter = InputFilter { source, _, _, _, _, _ ->
					val newSource = source.toString().replace(" ", "　")
					if (source.toString() != newSource) {
						return@InputFilter newSource
					} else {
						return@InputFilter source
					}
				}
				val filters = editText.filters
				// The converter is appended after the katakana filter, so it only sees text that
				// filter has already let through.
				editText.filters = filters + filter

				editText.inputType = InputType.TYPE_CLASS_TEXT
				editText.maxLines = 1
			}
			//電話番号
			INPUT_TEXT_TYPE.ADDLESS -> {
				this.args!!.inputLength = 11
				if(this.args!!.isFilters){
					// Unlike KANA_NAME, this length limit is applied at input time, so a twelfth
					// digit is never accepted.
					editText.filters = arrayOf(InputFilter.LengthFilter(this.args!!.inputLength))
				}
				editText.inputType = InputType.TYPE_CLASS_PHONE
				editText.maxLines = 1
			}
			//メールアドレス
			INPUT_TEXT_TYPE.MAIL_ADDLESS -> {
				if(this.args!!.isFilters){
					val filter = InputFilter { source, _, _, _, _, _ ->
						if (!source.matches(Regex("[a-zA-Z0-9_+.@-]+"))) {
							//空文字に置き換え
							return@InputFilter ""
						} else {
							return@InputFilter source
						}
					}
					// This replaces any earlier filters and sets no length limit; overall validity
					// is left to isValidEmail.
					editText.filters = arrayOf(filter)
				}
				editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				editText.maxLines = 1
			}
			//通常入力
		INPUT_TEXT_TYPE.FREE_TEXT -> {
				//指定がなければ
				if (this.args!!.inputLength == -1) {
					//既定の上限
					this.args!!.inputLength = 11
				}
				//制限を設けるかどうか
				if(this.args!!.isFilters){
					// When isFilters is false, the default 11 still applies, but only in
					// isValidations, since no LengthFilter is added.
					editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(this.args!!.inputLength))
				}
				// 絵文字を除去するフィルター
				val filters = editText.filters
				val emojiFilter = InputFilter { source, _, _, _, _, _ ->
					val filteredSource = Utils.removeEmoji(source) ?: source
					filteredSource
				}
				editText.filters = filters + emojiFilter

				editText.inputType = InputType.TYPE_CLASS_TEXT
				editText.maxLines = 1
			}
			//フライト番号
			INPUT_TEXT_TYPE.FLIGHT_NUMBER,
			//最終到着フライト番号
			INPUT_TEXT_TYPE.FLIGHT_END_NUMBER -> {
				//指定があれば
				if (this.args!!.inputLength != -1) {
					//上限
					val filter =  InputFilter.LengthFilter(this.args!!.inputLength)
					// += appends, so filters from the layout stay in place, unlike the branches
					// that assign arrayOf.
					editText.filters += filter
				}
				editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				editText.maxLines = 1
			}
			//数値入力
			INPUT_TEXT_TYPE.NUMBER -> {
				//数値のみ
				if(this.args!!.isFilters){
					val filter = InputFilter { source, _, _, _, _, _ ->
						if (!source.matches(Regex("[0-9]+"))) {
							//空文字に置き換え
							return@InputFilter ""
						} else {
							return@InputFilter source
						}
					}
					// With both filters in place, the digit check runs first and its output then
					// goes through the length limit.
					editText.filters += filter
				}
				//指定があれば
				if (this.args!!.inputLength != -1) {
					//上限
					val filter =  InputFilter.LengthFilter(this.args!!.inputLength)
					editText.filters += filter
				}
				editText.inputType = InputType.TYPE_CLASS_NUMBER
				editText.maxLines = 1
			}
			//数値のみパスワード
			INPUT_TEXT_TYPE.NUMBER_PASSWORD -> {
				//数値のみ
				if(this.args!!.isFilters){
					val filter = InputFilter { source, _, _, _, _, _ ->
						if (!source.matches(Regex("[0-9]+"))) {
							//空文字に置き換え
							return@InputFilter ""
						} else {
							return@InputFilter source
						}
					}
					editText.filters += filter
				}
				//指定があれば
				if (this.args!!.inputLength != -1) {
					//上限
					val filter =  InputFilter.LengthFilter(this.args!!.inputLength)
					editText.filters += filter
				}
				// The password variation makes the keyboard mask the digits as they are typed.
				editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
				editText.maxLines = 1
			}
			//アルファベットのみ
			INPUT_TEXT_TYPE.ALPHABET_NAME -> {
				//半角英大文字小文字・スペースのみ
				if(this.args!!.isFilters){
					val filter = InputFilter { source, _, _, _, _, _ ->
						if (!source.matches(Regex("([a-z]|[A-Z]|　| )+"))) {
							//空文字に置き換え
							return@InputFilter ""
						} else {
							return@InputFilter source
						}
					}
					// Half-width and full-width spaces both pass; there is no length limit here,
					// and inputLength keeps the caller's value.
					editText.filters = arrayOf(filter)
				}
				editText.inputType = InputType.TYPE_CLASS_TEXT
				editText.maxLines = 1
			}
			//ドライバー電話番号
			INPUT_TEXT_TYPE.PHONENUMBER -> {
				this.args!!.inputLength = 11
				if(this.args!!.isFilters){
					editText.filters = arrayOf(InputFilter.LengthFilter(this.args!!.inputLength))
				}
				editText.inputType = InputType.TYPE_CLASS_PHONE
				editText.maxLines = 1
			}
			//複数行自由入力
		INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT -> {
				if (this.args!!.inputLength == -1) {
					// This default is compared in isValidations after line breaks are removed. The
					// LengthFilter below counts them, so newlines use up part of the 512 at input
					// time.
					this.args!!.inputLength = 512
				}
				//制限を設けるかどうか
				if(this.args!!.isFilters){
					editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(this.args!!.inputLength))
				}
				// 絵文字を除去するフィルター
				val filters = editText.filters
				val emojiFilter = InputFilter { source, _, _, _, _, _ ->
					val filteredSource = Utils.removeEmoji(source) ?: source
					filteredSource
				}
				editText.filters = filters + emojiFilter

				editText.inputType = InputType.TYPE_CLASS_TEXT or
					InputType.TYPE_TEXT_FLAG_MULTI_LINE

				// テキストエリアの開始文字を左上に
				editText.gravity = (Gravity.LEFT or Gravity.TOP)
				// テキストエリアを若干高く、パディング
				val layoutParams = editText.layoutParams
				// Multiplies whatever height the layout gave the field; a fixed height of 40 px
				// becomes 200 px.
				layoutParams.height *= 5
				editText.layoutParams = layoutParams
				// setPadding takes raw pixels, not dp.
				editText.setPadding(5, 5, 5, 5)

				// テキストエリアの枠を設定
				editText.setBackgroundResource(R.drawable.bg_border_gray)
			}
			// A missing type is rejected outright; any other type not listed falls through to else
			// and keeps the layout's default field settings.
			null -> throw IllegalArgumentException()
			else -> {
			}
		}
		editText.visibility = View.VISIBLE
		//テキストが変更されるたびに伝播
		editText.addTextChangedListener(object : TextWatcher {
			// Keeping args.initialText in step here lets the accept button validate and return
			// args without reading the view again.
			override fun afterTextChanged(s: Editable?) {
				//未入力にするフラグがあるので未加工
				this@InputTextActivity.args!!.initialText = s.toString()
			}

			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			}
		})
		if (this.args!!.settingNumber != INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT) {
			// Multi-line fields are left out so that their enter key inserts a newline. Returning
			// true consumes the action after the keyboard is hidden; returning false, after the
			// error dialog is queued, leaves the default action in place.
			editText.setOnSingleEditorActionListener { view, _, _ ->
				if (isValidations(view.text.toString())) {
					val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
					//キーボードを閉じる
					imm.hideSoftInputFromWindow(editText.windowToken, 0)
					return@setOnSingleEditorActionListener true
				}
				false
			}
		}

		//フォーカスが外れたときの処理
		editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
			LogUtils().d(hasFocus.toString())
			//フォーカスが外されたとき
			if (!hasFocus) {
				val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
				//キーボードを閉じる
				imm.hideSoftInputFromWindow(view.windowToken, 0)
			}
		}
		//テキスト初期値
		editText.setText(this.args!!.initialText)

		//キャンセルボタン押下時
		val cancelButton = findViewById<TextView>(R.id.cancelButton)
		cancelButton.setOnSingleClickListener {
			//キャンセルボタン押下
			//結果をセット
			this.setResult(Activity.RESULT_CANCELED)
			//閉じる
			this.finish()
		}
		//確定ボタン押下時
		val acceptButton = findViewById<TextView>(R.id.acceptButton)
		acceptButton.setOnSingleClickListener {
			//未入力チェック
			if (this.isValidations(args!!.initialText)) {
				// The intent only carries data back to the caller's onActivityResult; nothing is
				// started with it.
				val intent = Intent(this@InputTextActivity, InputTextActivity::class.java)
				//引数を設定
				intent.putExtra(Args.KEY, this.args as Serializable?)
				//結果をセット
				this.setResult(Activity.RESULT_OK, intent)
				//閉じる
				this.finish()
			}
		}
		//タイプが設定されたいたら設定
		if(args!= null){
			// Each known typeName picks a button colour; unknown names get the same orange as
			// "CallTaxi".
			when(args!!.typeName){
				"AirportTransfer" -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_purple_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_purple_btn)
				}
				"CallTaxi" -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
				}
				"SightseeingHire" -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_red_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_red_btn)
				}
				"OtherHire" -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_blue_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_blue_btn)
				}
				"GolfPack" -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_green_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_green_btn)
				}
				else -> {
					cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
					acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
				}
			}
		}
		else{
			cancelButton.setBackgroundResource(R.drawable.md_r_orange_btn)
			acceptButton.setBackgroundResource(R.drawable.md_r_orange_btn)
		}
		// Marks the first setup as done, so an Args with this flag set to false copies only the
		// text and type from the intent.
		this.args!!.firstFlag = false
	}

	/**
	 * 入力チェック
	 * @return 入力がOKならTRUE NGならFALSE
	 */
	private fun isValidations(data: String): Boolean {
		LogUtils().d()
		// Both vals are assigned exactly once in every branch, so the compiler accepts the dialog
		// call below.
		val message: String
		val title: String
		var result = false
		when (this.args!!.settingNumber) {
			//通常漢字姓名
			INPUT_TEXT_TYPE.NAME,
			INPUT_TEXT_TYPE.KANJI_NAME -> {
				if (data.isEmpty()) {
					// Empty text is judged only by isAllowedEmpty; for non-empty text the length
					// limit is inclusive, so with a limit of 15, 15 characters pass and 16 fail.
					result = this.args!!.isAllowedEmpty
				} else if (data.length <= args!!.inputLength) {
					result = true
				}
				title = this.getString(R.string.valid_title_memo)
				message = this.getString(R.string.valid_message_name)
			}
			//フリガナ
			INPUT_TEXT_TYPE.KANA_NAME -> {
				// Text over the limit leaves result false without calling the kana check at all.
				if (data.length <= args!!.inputLength) {
					result = Validations().isValidKanaText(data, this.args!!.isAllowedEmpty)
				}
				title = this.getString(R.string.valid_title_flightnumber)
				message = this.getString(R.string.valid_message_namekana)
			}
			//電話番号
			INPUT_TEXT_TYPE.ADDLESS -> {
				result = Validations().isValidPhoneNumber(data, this.args!!.isAllowedEmpty)
				title = this.getString(R.string.valid_title_flightnumber)
				message = this.getString(R.string.valid_message_phonenumber)
			}
			//メール
			INPUT_TEXT_TYPE.MAIL_ADDLESS -> {
				result = Validations().isValidEmail(data, this.args!!.isAllowedEmpty)
				title = this.getString(R.string.valid_title_flightnumber)
				message = this.getString(R.string.valid_message_mail)
			}
			//通常入力
			INPUT_TEXT_TYPE.FREE_TEXT -> {
				if (data.isEmpty()) {
					result = this.args!!.isAllowedEmpty
				} else if (data.length <= args!!.inputLength) {
					result = true
				}
				title = this.getString(R.string.valid_title_memo)
				// valid_message_memo is formatted with the current limit, for example 11 for
				// FREE_TEXT when no limit was given.
				message = String.format(this.getString(R.string.valid_message_memo), this.args!!.inputLength)
			}
			//フライト番号
			INPUT_TEXT_TYPE.FLIGHT_NUMBER,
			//最終到着フライト番号
			INPUT_TEXT_TYPE.FLIGHT_END_NUMBER -> {
				result = Validations().isValidFlightCode(data, this.args!!.isAllowedEmpty)
				title = this.getString(R.string.valid_title_flightnumber)
				message = this.getString(R.string.valid_message_flightnumber)
			}
			//数値入力・パスワード
			INPUT_TEXT_TYPE.NUMBER,
			INPUT_TEXT_TYPE.NUMBER_PASSWORD -> {
				//チェック処理
				result = true
				//制限を設けるかどうか
				if (this.args!!.checkLengthMin != null) {
					if(data.length < this.args!!.checkLengthMin!!){
						result = false
					}
				}
				//制限を設けるかどうか
				if (this.args!!.checkLengthMax != null) {
					if(data.length > this.args!!.checkLengthMax!!){
						result = false
					}

				}
				title = this.getString(R.string.valid_title_flightnumber)
				if(!result){
					// When both bounds are null, result stays true and this branch is never
					// reached. So equal bounds here mean both were set, for example 4 and 4 giving
					// the "equal" message with 4.
					message = if(this.args!!.checkLengthMin == this.args!!.checkLengthMax){
						this.getString(R.string.valid_message_number_equal, this.args!!.checkLengthMax)
					}else if(this.args!!.checkLengthMin != null && this.args!!.checkLengthMax != null){
						this.getString(R.string.valid_message_number_range, this.args!!.checkLengthMin,this.args!!.checkLengthMax)
					}else{
						this.getString(R.string.valid_message_number)
					}
				}else{
					message = ""
				}
			}
			//ドライバー電話番号
			INPUT_TEXT_TYPE.PHONENUMBER -> {
				result = Validations().isValidPhoneNumber(data, this.args!!.isAllowedEmpty)
				title = this.getString(R.string.valid_title_flightnumber)
				message = this.getString(R.string.valid_message_phonenumber)
			}
			//複数行自由入力
			INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT -> {
				// Line breaks are not counted, so "ab\r\ncd" counts as 4 characters. Text made
				// only of newlines counts as empty and then depends on isAllowedEmpty.
				var textWithoutLineBreaks = data

				// 改行コードを削除
				textWithoutLineBreaks = textWithoutLineBreaks.replace("\r", "")
				textWithoutLineBreaks = textWithoutLineBreaks.replace("\n", "")

				if (textWithoutLineBreaks.isEmpty()) {
					result = this.args!!.isAllowedEmpty
				} else if (textWithoutLineBreaks.length <= args!!.inputLength) {
					result = true
				}
				title = this.getString(R.string.valid_title_memo)
				message = String.format(
					this.getString(R.string.valid_message_memo),
					this.args!!.inputLength
				)
			}
			else -> {
				// Types that are not listed always pass, so accepting returns whatever was typed.
				result = true
				title = ""
				message = ""
			}
		}
		//問題ない場合
		if (result) return true
		//エラーを表示
		this.runOnUiThread {
			// runOnUiThread runs the block at once when already on the UI thread, and queues it
			// otherwise; the method returns false either way, without waiting for the dialog.
			Utils.showErrorDialog(
				this@InputTextActivity,
				title,
				message,
				this.getString(R.string.btn_close),
				DialogInterface.OnClickListener { dialog, _ ->
					//閉じる
					dialog.dismiss()
				}
			)
		}
		//エラーだったら
		return false
	}

	/**
	 * Matches the cancel and header back buttons, so every exit except accept reports
	 * RESULT_CANCELED.
	 */
	override fun onBackPressed() {
		LogUtils().d()
		//結果をセット
		this.setResult(Activity.RESULT_CANCELED)
		//閉じる
		this.finish()
	}

	/**
	 * 送受データ
	 */
	class Args(
		override var activityID: Int
	) : CommonArgs.BaseArgs(activityID) {
		//初期値
		var initialText:String = ""
		/**
		 * Selects the button background colour in onCreate; an empty or unknown value gives
		 * orange.
		 */
		var typeName:String = ""

		/**
		 * 入力文字数範囲を指定する場合Min
		 */
		var checkLengthMin:Int? = null

		/**
		 * 入力文字数範囲を指定する場合Max
		 */
		var checkLengthMax:Int? = null
		/**
		 * -1 means "not specified". NAME, KANA_NAME, ADDLESS and PHONENUMBER always overwrite it
		 * with 15 or 11. FREE_TEXT and FREE_MULTI_LINE_TEXT replace it only when it is -1, and the
		 * number and flight types apply it only when it is not -1.
		 */
		var inputLength: Int = -1
		/**
		 * When false, the character-class and length filters are skipped. The emoji filters, the
		 * space converter and the flight LengthFilter are still added.
		 */
		var isFilters = true
		//選択値
		var settingNumber: INPUT_TEXT_TYPE? = null

		//タイトル
		var headerTitle: String? = null
		//ヘッダタイプ
		var headerType = NOTHING_COLOR
		//説明文
		var explanation: String? = null
		//入力欄のヒント
		var textHint: String? = null
		//未入力を許可するかどうか
		var isAllowedEmpty = false

		//初回の呼び出しのときにだけdefaultを設定
		//回転時などに影響を与えないようにする
		var firstFlag:Boolean = false

		companion object {
			/**
			 * Used both for the Args the caller sends in and for the Args returned with RESULT_OK.
			 */
			const val KEY = "InputTextActivity.SendData"
		}
	}
	/**
	 * Holds an Args under its own extra key, separate from Args.KEY.
	 */
	class BackUpData : Serializable {

		var args: Args? = null

		companion object {
			const val KEY = "InputTextActivity.BackUp"
		}
	}
}
