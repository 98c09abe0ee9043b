package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest

class InputSightseeingReservationInfoActivity : BaseActivity() {

    private var args: Args? = null
    private var isNowProcessing = false

    /**
     * Indexed by adapter position when options are collected, so its order must match the list
     * shown in listViewOption.
     */
    private var hireOptionsList : ArrayList<GetHireOptionsResult.HireOptions> = ArrayList()


    /**
     * Launchers are created as property initializers so registration happens during construction.
     * AndroidX requires registerForActivityResult before the activity reaches STARTED, and calling
     * it later throws.
     */
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onNameButtonResult(result)
        }

    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onNameButtonKanaResult(result)
        }

    private val toDayAddressRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onToDayAddressRowResult(result)
        }

    private val mailRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onMailRowResult(result)
        }

    private val paymentMethodRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onPaymentMethodRowResult(result)
        }

    private val departureLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onDepartureResult(result)
        }

    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onDepartureAttensionRowResult(result)
        }

    private val stoppingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onStoppingResult(result)
        }

    /**
     * Declared as a var, so the action can be replaced. As written, it re-enables deletion of
     * stopping points through enabledStoppingDelete().
     */
    private var stoppingCallback: () -> Unit = {
        enabledStoppingDelete()
    }

    private val destinationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onDestinationResult(result)
        }

    private val attensionRowLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onAttensionRowResult(result)
        }

    /**
     * Rebuilds the request's option list from scratch on every call, so earlier selections never
     * linger. Position i in the adapter, acceptList and hireOptionsList must refer to the same
     * option. If itemCount is larger than either list, indexing throws. args and its
     * hireOrderDispatchRequest must already be set, or the !! throws.
     */
    private val optionViewAdapterCallback = {
        val recyclerView = findViewById<View>(R.id.listViewOption) as RecyclerView
        val optionViewAdapter = recyclerView.adapter as OptionViewAdapter
        val optionList = optionViewAdapter.getdataSet()
        //Optionの総数を取得
        val optionAmount = optionViewAdapter.itemCount
        //hireRequestdispatchのOptionに追加する配列の生成
        val addOptions = ArrayList<HireOrderDispatchRequest.HireOptions>()
        //Optionの総数をfor文で処理
        for (i in 0 until optionAmount) {
            //AcceptListがtrue（1）だったら選択されているので処理
            val isAccepted = optionList.acceptList[i]
            // Only the value 1 counts as selected. Any other value leaves that option out.
            if (isAccepted == 1) {
                //hireOptionsListの要素をHireOrderDispatchRequest.HireOptionsに変換するためのInstanceを生成
                val addHireOption = HireOrderDispatchRequest.HireOptions()
                // listのi番目のParametaを適用
                addHireOption.hireOptionSettingId = hireOptionsList[i].hireOptionSettingId
                //配列に追加
                addOptions.add(addHireOption)
            }
        }

        //生成された配列の大きさをチェックして書き込みの条件分岐
        if (addOptions.isEmpty()) {
            //何も選択されていなければnullで上書き
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions = null
        } else {
            //選択されていたら選択済みの配列で上書き
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions =
                addOptions
        }
        //オプション変更を適用して料金合計値を表示更新
        displayFee()
    }

}
