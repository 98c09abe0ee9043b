package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputGolfPackReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    /**
     * 場所選択(乗合中継地点)呼び出しコンポーネント
     */
    private lateinit var stoppingLauncher: ActivityResultLauncher<Intent>

    /**
     * 乗合中継地点をクリアするコールバック
     */
    private var stoppingCallback: (() -> Unit)? = null

    /**
     * 場所選択(乗合目的地経由地点)呼び出しコンポーネント
     */
    private lateinit var endStoppingLauncher: ActivityResultLauncher<Intent>

    /**
     * 乗合目的地経由地点をクリアするコールバック
     */
    private var endStoppingCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs "first" on a fresh creation and "restore" when recreated from saved state.
        LogUtils().d(if (savedInstanceState == null) {
            "first"
        } else "restore")
        super.onCreate(savedInstanceState)

        //ステートの復元処理
        restoreInstanceState(savedInstanceState)


        // 初期画面をセット
        setContentView(R.layout.input_gpreservation_layout)

        // 画面タイトル文字列設定
        setTabHeader(getString(R.string.input_golf_pack_reservation_info), Constans.HEADER_TYPE.GOLF_PACK)

        // メニュー非表示
        CommonFunction.menuHide(this)

        // 戻るボタン押下時の処理
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        val companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val hireSetting = findHireSettingsMaster(companyCode, args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)
        val topMessage = findViewById<AppCompatTextView>(R.id.topMessage)
        // A null message from the hire settings is shown as empty text.
        topMessage.text = hireSetting.topMessageForSmpOrder ?: ""
        val bottomMessage = findViewById<AppCompatTextView>(R.id.bottomMessage)
        bottomMessage.text = hireSetting.bottomMessageForSmpOrder ?: ""

        // タイトルからタクシー会社コード名を表示する。
        val company = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val taxiCompanyCode = findViewById<AppCompatTextView>(R.id.taxiCompanyCode)
        taxiCompanyCode.text = company.taxiCompanyName

        // 氏名
        val nameButton = findViewById<LinearLayout>(R.id.nameButton)
        setNameButtonOnClickListener(nameButton)

        // 氏名表示
        displayName()

        // 氏名（カナ）
        val nameButtonKana = findViewById<LinearLayout>(R.id.nameButtonKana)
        setNameButtonKanaOnClickListener(nameButtonKana)

        // 氏名（カナ）表示
        displayNameKana()

        // 電話番号表示
        val tellNumber = findViewById<AppCompatTextView>(R.id.tellNumber)
        tellNumber.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel1

        // 現在地住所
        val toDayAddressRow = findViewById<LinearLayout>(R.id.toDayAddressRow)
        setToDayAddressRowOnClickListener(toDayAddressRow)
        displayToDayAddress()

        // メール
        val mailRow = findViewById<LinearLayout>(R.id.mailRow)
        setMailRowOnClickListener(mailRow)
        displayMail()

        // 決済方法
        val paymentMethodRow = findViewById<LinearLayout>(R.id.paymentMethodRow)
        val paymentMethodEdit = findViewById<ImageView>(R.id.paymentMethodEdit)
        // This is the same company code as companyCode above. It decides which online settlement
        // options apply.
        val taxiCompanyCode2 = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val onlineCreditSettlementEnabled = onlineCreditSettlementEnabled(taxiCompanyCode2)
        val onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(taxiCompanyCode2)
        // When neither online credit nor online Tacpo settlement is enabled, the row is disabled,
        // its edit icon is hidden, and no click listener is set.
        if (!onlineCreditSettlementEnabled && !onlineTacpoSettlementEnabled) {
            paymentMethodRow.isEnabled = false
            paymentMethodEdit.visibility = View.INVISIBLE
            displayPaymentMethod()
        } else {
            getDefaultPaymentMethod {
                // The callback may arrive off the main thread, so the view changes are posted to
                // the UI thread.
                runOnUiThread {
                    paymentMethodEdit.visibility = View.VISIBLE
                    // The click listener is attached only once the default payment method has been
                    // fetched, so the row cannot be tapped before it has a value.
                    setPaymentMethodRowOnClickListener(paymentMethodRow)
                    displayPaymentMethod()
                }
            }
        }

        // 使用日時
        val orderTimeEdit = findViewById<ImageView>(R.id.orderTimeEdit)
        // Order time, end time, car type, car count, passenger count and bag count are
        // display-only on this screen. Their edit icons are INVISIBLE rather than GONE, so each
        // row keeps its layout space.
        orderTimeEdit.visibility = View.INVISIBLE
        displayOrderTime()

        // 利用時間
        displayUsageTime()

        // 終了時間表示
        val orderEndTimeEdit = findViewById<ImageView>(R.id.orderEndTimeEdit)
        orderEndTimeEdit.visibility = View.INVISIBLE
        displayOrderEndTime()

        // ゴルフ場
        val orderGolfFieldRow = findViewById<LinearLayout>(R.id.orderGolfFieldRow)
        setGolfFieldRowOnClickListener(orderGolfFieldRow)
        displayGolfField()

        // 乗り込み場所
        val departureRow = findViewById<LinearLayout>(R.id.departureRow)
        setDepartureRowOnClickListener(departureRow)
        displayDeparture()

        // 乗り込み中継点
        val stoppingRow = findViewById<LinearLayout>(R.id.stoppingRow)
        setStoppingRowOnClickListener(stoppingRow)
        // 乗り込み中継点の設定
        setStoppingList()
        // 乗り込み中継点の削除ボタン
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        setStoppingDeleteOnClickListener(stoppingDelete)
        enabledStoppingDelete()
        val stoppingArgs = SelectHireLocationActivity.Args(0)
        stoppingArgs.firstFlag = true
        stoppingArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        stoppingArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        stoppingArgs.titleText = this.getString(R.string.title_text_other_start_stoped)
        stoppingArgs.expandingButtonText = this.getString(R.string.accept_text_other_start_stoped)
        stoppingArgs.specifyButtonText = this.getString(R.string.accept_up_text_other_start_stoped)
        stoppingArgs.hiremodeText = this.getString(R.string.common_dialog_text_departure_transitpoints)
        stoppingArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        stoppingArgs.hiremode = Constans.HIRE_MODE.MODE_STOPPING
        stoppingArgs.typeName = "GolfPack"
        stoppingArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        stoppingArgs.headerTitle = this.getString(R.string.select_hire_location_stop, this.getString(R.string.lbl_departure_transitpoints))
        val company2 = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        // The location picker starts at the hire company's default coordinates.
        stoppingArgs.latitude = company2.defaultLatitude
        stoppingArgs.longitude = company2.defaultLongitude
        // Departure transit points come from toGolfCourseTransitPoints, which must be non-null.
        // The picker opened from a row uses stoppingArgs in MODE_STOPPING.
        val adapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!, this)
        adapter.nextArgs = stoppingArgs
        // stoppingLauncher is lateinit and must already be assigned here. Reading it before
        // assignment throws UninitializedPropertyAccessException.
        adapter.nextLauncher = stoppingLauncher
        // The adapter receives the callback value held at this moment, which may be null.
        // Reassigning stoppingCallback later does not reach this adapter.
        adapter.deleteCallback = stoppingCallback
        val listView = findViewById<RecyclerView>(R.id.listViewStopping)
        listView.adapter = adapter
        listView.adapter?.notifyDataSetChanged()

        // 乗り込み場所と目的地が同じか切り替えるボタン
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        setEqualSwitchOnClickListener(equalSwitch)
        displayEqualSwitch()

        // 目的地
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        setDestinationRowOnClickListener(destinationRow)
        displayDestination()

        // 目的地経由地点
        val endStoppingRow = findViewById<LinearLayout>(R.id.endStoppingRow)
        setEndStoppingRowOnClickListener(endStoppingRow)
        // 目的地経由地点の設定
        setEndStoppingList()
        // 目的地経由点の削除ボタン
        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        setEndStoppingDeleteOnClickListener(endStoppingDelete)
        enabledEndStoppingDelete()
        val endStoppingArgs = SelectHireLocationActivity.Args(0)
        endStoppingArgs.firstFlag = true
        endStoppingArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        endStoppingArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        endStoppingArgs.titleText = this.getString(R.string.title_text_other_end_stoped)
        endStoppingArgs.expandingButtonText = this.getString(R.string.accept_text_other_end_stoped)
        endStoppingArgs.specifyButtonText = this.getString(R.string.accept_up_text_other_end_stoped)
        endStoppingArgs.hiremodeText = this.getString(R.string.common_dialog_text_destination_transitpoints)
        endStoppingArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        endStoppingArgs.hiremode = Constans.HIRE_MODE.MODE_END_STOPPING
        endStoppingArgs.typeName = "GolfPack"
        endStoppingArgs.headerType = Constans.HEADER_TYPE.GOLF_PACK
        endStoppingArgs.headerTitle = this.getString(R.string.select_hire_location_stop, this.getString(R.string.lbl_destination_transitpoints))
        val company3 = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        // This picker starts at the same company default coordinates as the departure picker.
        endStoppingArgs.latitude = company3.defaultLatitude
        endStoppingArgs.longitude = company3.defaultLongitude
        // Destination transit points come from transitPoints, which must be non-null. The picker
        // opened from a row uses endStoppingArgs in MODE_END_STOPPING.
        val endAdapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!, this)
        endAdapter.nextArgs = endStoppingArgs
        // endStoppingLauncher is lateinit, so the same rule applies: it must already be assigned
        // before this line runs.
        endAdapter.nextLauncher = endStoppingLauncher
        // As with the departure list, the adapter keeps the callback value held now, which may be
        // null.
        endAdapter.deleteCallback = endStoppingCallback
        val endStoppingListView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        endStoppingListView.adapter = endAdapter
        endStoppingListView.adapter?.notifyDataSetChanged()

        // 車種を編集するボタン
        val carSelectEdit = findViewById<ImageView>(R.id.carSelectEdit)
        carSelectEdit.visibility = View.INVISIBLE
        // 車種表示
        displayCarType()

        // 台数編集リンク
        val unitEdit = findViewById<ImageView>(R.id.unitEdit)
        unitEdit.visibility = View.INVISIBLE
        displayNumberCar()

        // 人数編集リンク
        val peopleEdit = findViewById<ImageView>(R.id.peopleEdit)
        peopleEdit.visibility = View.INVISIBLE
        displayNumberPassenger()

        // 袋数編集リンク
        val golfbagEdit = findViewById<ImageView>(R.id.golfbagEdit)
        golfbagEdit.visibility = View.INVISIBLE
        displayNumberGolfBag()

        // 伝言と車種などの補足
        val attensionRow = findViewById<LinearLayout>(R.id.attensionRow)
        setAttensionRowOnClickListener(attensionRow)
        displayAttension()

        // オプション生成
        initializeOption()

        // 料金
        displayPrice()

        // 送信ボタン
        val acceptButton = findViewById<TextView>(R.id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)

        // Cleared only after every display and listener setup above has run. Any of those calls
        // that read firstFlag still see the value that was restored or passed in, so moving this
        // line earlier changes what they read.
        args!!.firstFlag = false
    }

}
