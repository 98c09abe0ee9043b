package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireViewAdapter
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

/**
 * Each launcher writes the value returned by its input screen into args' hireOrderDispatch and
 * refreshes only the matching row. A result other than RESULT_OK leaves both untouched.
 */
class InputOtherHireReservationInfoActivity : BaseActivity() {
    companion object {
        /**
         * 他社経路呼び出しチェック
         */
        const val ENABLED_CHECK_ROUTE = true
    }

    /**
     * Nullable, but every launcher and callback dereferences it with !!, so it must be set before
     * any result or row callback arrives.
     */
    private var args: Args? = null

    /**
     * 利用可能なオプション一覧データ
     */
    private var hireOptionsList: ArrayList<GetHireOptionsResult.HireOptions> = arrayListOf()

    private var isGetFee = false
    private var isNowProcessing = false

    /**
     * 氏名ボタン押下時のランチャー
     */
    private val nameButtonLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult}
        // データ設定
        val data = it.data?.getSerializableExtra(InputHireNameActivity.RESULT_DATA) as InputHireNameActivity.Args
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.name = data.hireName
        // 表示更新
        val hireName = findViewById<RecyclerView>(R.id.listViewHireName)[0].findViewById<TextView>(R.id.layoutHireRow_content)
        // A null or empty name is shown as an empty string.
        hireName.text = if(data.hireName.isNullOrEmpty()) "" else data.hireName
    }

    /**
     * 氏名ふりがなボタン押下時のランチャー
     */
    private val nameButtonKanaLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult}
        // データ設定
        // 変更データ取り出し
        val data = it.data?.getSerializableExtra(InputHireNameKanaActivity.RESULT_DATA) as InputHireNameKanaActivity.Args
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.nameKana = data.hireNameKana
        // 表示更新
        val hireKana = findViewById<RecyclerView>(R.id.listViewHireKana)[0].findViewById<TextView>(R.id.layoutHireRow_content)
        hireKana.text = if(data.hireNameKana.isNullOrEmpty()) "" else data.hireNameKana
    }

    /**
     * 当日同住所ボタン押下時のランチャー
     */
    private val toDayAddressRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // データ設定
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult}
        hireRowSelectReturnToDayAddress(it.data!!)
    }

    /**
     * メール送信ボタン押下時のランチャー
     */
    private val mailRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }
        // データ設定
        val data = it.data?.getSerializableExtra(InputHireSendMailActivity.RESULT_DATA) as ArrayList<String>
        // The whole list replaces the previous addresses; it is not merged with them.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.mailAddres = data

        // 表示更新
        findViewById<RecyclerView>(R.id.listViewHireMailAddress)[0].findViewById<ImageView>(R.id.layoutHireRow_arrow).visibility = View.GONE
        val sendMail = findViewById<RecyclerView>(R.id.listViewHireMailAddress)[0].findViewById<TextView>(R.id.layoutHireRow_content)
        // Addresses are shown on one line, separated by a comma and a space; for example, two
        // addresses "a@x" and "b@y" display as "a@x, b@y".
        sendMail.text = data.joinToString(", ")
    }

    /**
     * 支払い方法一覧ボタン押下時のランチャー
     */
    private val paymentMethodRowLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult}
            val data = it.data?.getSerializableExtra(InputHirePaymentMethodActivity.RESULT_DATA) as InputHirePaymentMethodActivity.Args
            // データ設定
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethodId = data.paymentMethodId
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.cardNumber = data.cardNumber
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.cardPass = data.cardPass
            
            // 表示更新
            findViewById<View>(R.id.listViewPaymentMethod)
                    .findViewById<TextView>(R.id.layoutHireRow_content).text =
                data.paymentMethodName
        }

    /**
     * 出発地ボタン押下時のランチャー
     */
    private val departureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult }
        // データ設定
        val data = it.data?.getSerializableExtra(SelectHireLocationActivity.RESULT_DATA) as SelectHireLocationActivity.Args
        // Every departure field is taken from the one returned selection, so no stale detail or
        // placeId from an earlier choice remains.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureAddress = data.address
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureLatitude = data.latitude
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureLongitude = data.longitude
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureAddressDetail = data.addressDetail
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departurePlaceId = data.placeId
        // 表示更新
        findViewById<View>(R.id.listViewDeparture).findViewById<TextView>(R.id.layoutHireRow_content).text = data.address
        enabledStoppingDelete()
    }

    /**
     * 出発地注意事項ボタン押下時のランチャー
     */
    private val departureAttensionRowLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult }
            val data =
                it.data?.getSerializableExtra(DepartureAttentionListActivity.RESULT_DATA) as DepartureAttentionListActivity.Args
            // データ設定
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureAttentionId =
                data.departureAttentionId
            // 表示更新
            findViewById<View>(R.id.listViewDepartureAttention).findViewById<TextView>(R.id.layoutHireRow_content).text =
                data.departureAttentionText
        }

    /**
     * 経由地コールバック(追加ボタン)
     */
    private var stoppingSelectCallback: ((Int) -> Unit)? = { position ->
        val args = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            this.companyCode =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            // The current stop at this position is passed in so the location screen starts from
            // it; the position must be a valid index into transitPoints.
            locationset =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![position]
            // This position is sent back unchanged in the result, and stoppingLauncher compares it
            // with the list size to tell an added stop from an edited one.
            stackPosition = position
            orderType =
                this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(
                R.string.select_hire_location_stop,
                getString(R.string.common_dialog_text_transitPoints)
            )
            // The location screen opens centred on the selected taxi company's default
            // coordinates.
            val company = findHireCompanyMaster(this@InputOtherHireReservationInfoActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            latitude = company.defaultLatitude
            longitude = company.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args as Serializable)
        stoppingLauncher.launch(intent)
    }

    /**
     * 経由地コールバック(削除ボタン)
     */
    private var stoppingCallback: ((Int) -> Unit)? = { position ->
        findViewById<RecyclerView>(R.id.listViewStopping).adapter.let {
            // Removing the row goes through the adapter, and the delete state is re-evaluated
            // right after, since the number of stops has changed.
            val viewAdapter = it as OtherHireViewAdapter
            viewAdapter.deleteDataSet(position)
            enabledStoppingDelete()
        }
    }

    /**
     * 経由地選択時のランチャー
     */
    private val stoppingLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode != Activity.RESULT_OK) {
                return@registerForActivityResult
            }
            // データ受け取り
            val data =
                it.data?.getSerializableExtra(SelectHireLocationActivity.RESULT_DATA) as SelectHireLocationActivity.Args
            // 返却データの設定
            val transitPoints = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
            // 経由地を追加したとき
            if (transitPoints.count() <= data.stackPosition) {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.add(data.locationset)
            }
            // 経由地を変更したとき
            else {
                // Editing in place only needs that one row redrawn.
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition] =
                    data.locationset
                // 表示更新
                findViewById<RecyclerView>(R.id.listViewStopping).adapter?.notifyItemChanged(data.stackPosition)
            }
            // 料金計算処理
            displayFee()
            enabledStoppingDelete()
        }

    /**
     * 経由地選択処理(経路ボタン)
     * @param position 行番号
     */
    private var stoppingSelectRouteCallback: ((Int) -> Unit)? = {
        startStoppingRowRouteActivity()
    }

    /**
     * 経由地経路ボタン押下時のランチャー
     */
    private val stoppingRowRouteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult }
        // データ受け取り
        val data = it.data?.getSerializableExtra(SelectHireRouteActivity.RESULT_DATA) as SelectHireRouteActivity.Args
        // 返却データの設定
        if (data.stackPosition==0) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureAddress = data.departureAddress
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureLatitude = data.departureLatitude
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departureLongitude = data.departureLongitude
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departurePlaceId = data.departurePlaceId
        }
        else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition-1].address = data.resultText
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition-1].latitude = data.latitude
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition-1].longitude = data.longitude
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition-1].placeId = data.placeId
        }
        // 表示更新
        findViewById<RecyclerView>(R.id.listViewStopping).adapter?.notifyDataSetChanged()
        // The fee depends on the route, so it is recalculated after either the departure point or
        // a stop changes.
        displayFee()
        enabledStoppingDelete()
    }

    /**
     * 目的地ボタン押下時のランチャー
     */
    private val destinationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) { return@registerForActivityResult }
        // データ設定
        val data = it.data
            ?.getSerializableExtra(SelectHireDestinationActivity.RESULT_DATA) as SelectHireDestinationActivity.Args
        // These four fields are always set from the result first; the branches below may then
        // overwrite them with cend data.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationAddress = data.address
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationLatitude = data.latitude
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationLongitude = data.longitude
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationPlaceId = data.placeId
        // With no cendId, the detail and selectedCendId are only overwritten when
        // hireInputDestinationFlg is set; otherwise the values from an earlier selection stay.
        if(data.cendId==null)
        {
            if(args!!.areaAndOrderTypeSettings!!.hireInputDestinationFlg)
            {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationAddressDetail = data.addressDetail
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.selectedCendId = null
            }
        }
        else
        {
            // When a cend address is returned, the coordinates and placeId set just above are
            // replaced by the matching cends entry, and the user's chosen address moves into
            // destinationAddressDetail. A cendId without a cendAddress keeps the plain address and
            // leaves selectedCendId as it was.
            if(data.cendAddress!=null)
            {
                // The returned position is used directly as an index into cends, so it must fall
                // inside that list.
                val cendPosition = calcAreaAddressPosition(args!!.areaAndOrderTypeSettings!!.cends!!, data.cendAddress!!)
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationAddress = args!!.areaAndOrderTypeSettings!!.cends!![cendPosition].address
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationLatitude = args!!.areaAndOrderTypeSettings!!.cends!![cendPosition].latitude
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationLongitude = args!!.areaAndOrderTypeSettings!!.cends!![cendPosition].longitude
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationPlaceId = args!!.areaAndOrderTypeSettings!!.cends!![cendPosition].placeId
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destinationAddressDetail = data.address
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.selectedCendId = data.cendId
            }
        }
        // 表示更新
        findViewById<View>(R.id.listViewDestination).findViewById<TextView>(R.id.layoutHireRow_content).text = data.address + if(data.cendSelected) " (${data.cendAddress})" else ""
        enabledStoppingDelete()
    }

    /**
     * 注意事項ボタン押下時のランチャー
     */
    private val attensionRowLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val data =
                    it.data?.getSerializableExtra(InputHireAttentionActivity.RESULT_DATA) as InputHireAttentionActivity.Args
                // データ設定
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.attention = data.attention
                // 表示更新
                if (data.attention != null) {
                    // Only a non-null attention updates the row text; a null one is stored in the
                    // request while the row keeps its previous text.
                    findViewById<View>(R.id.listViewAttention).findViewById<TextView>(R.id.layoutHireRow_content).text =
                        data.attention
                }
            }
        }

    /**
     * 条件オプションViewAdapter Callback
     */
    private val optionViewAdapterCallback: (() -> Unit) = {
        val optionsSet = findViewById<RecyclerView>(R.id.listViewOption).adapter as OptionViewAdapter
        val dataSet = optionsSet.getdataSet()
        val count = optionsSet.itemCount
        val list: ArrayList<HireOrderDispatchRequest.HireOptions> = arrayListOf()

        for (position in 0 until count) {
            // acceptList and hireOptionsList are read with the same position, so both must follow
            // the adapter's row order. Only a value of exactly 1 counts as selected; null and
            // other values are skipped.
            if (dataSet.acceptList[position] != null) {
                if (dataSet.acceptList[position]!! == 1) {
                    val options = HireOrderDispatchRequest.HireOptions().apply {
                        this.hireOptionSettingId =
                            hireOptionsList[position].hireOptionSettingId
                    }
                    list.add(options)
                }
            }
        }
        if (list.size == 0) {
            // Clearing to null here rather than keeping the old list means deselecting every
            // option also removes them from the request.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = null
        } else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = list
        }
        displayFee()
    }
}
