package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption.OptionViewAdapter
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest

class InputGolfPackReservationInfoActivity : BaseActivity() {
    private var isNowProcessing = false
    private var args: Args? = null
    private var hireOptionsList = ArrayList<GetHireOptionsResult.HireOptions>()

    /**
     * These launchers are registered in property initializers because registerForActivityResult
     * must be called before the activity reaches STARTED.
     */
    private val nameButtonLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onNameButtonResult(it)
    }

    private val nameButtonKanaLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onNameButtonKanaResult(it)
    }

    private val toDayAddressRowLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onToDayAddressRowResult(it)
    }

    private val mailRowLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onMailRowResult(it)
    }

    private val paymentMethodRowLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onPaymentMethodRowResult(it)
    }

    private val golfFieldLauncher : ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onGolfFieldResult(it)
    }

    private val departureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onDepartureResult(it)
    }

    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onDepartureAttensionRowResult(it)
    }

    private val stoppingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onStoppingResult(it)
    }

    // 以前の経由地の削除時のコールバック
    private var stoppingCallback: () -> Unit = {
        this.enabledStoppingDelete()
    }

    private val destinationLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onDestinationResult(it)
    }

    private val endStoppingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onEndStoppingResult(it)
    }

    // 以前の経由地の削除時のコールバック
    private var endStoppingCallback: () -> Unit = {
        this.enabledEndStoppingDelete()
    }

    private val attensionRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        onAttensionRowResult(it)
    }

    /**
     * Rebuilds the order's hire options from the adapter's current accept flags, replacing any
     * earlier selection, then refreshes the displayed fees.
     */
    private val optionViewAdapterCallback: () -> Unit = {
        /* リストビュー追加必須オプション関連処理 */
        val p_listViewOption = findViewById<RecyclerView>(R.id.listViewOption)
        val p_optionViewAdapter = p_listViewOption.adapter as OptionViewAdapter
        val l_optionList = p_optionViewAdapter.getdataSet()
        // オプション一覧の数を指定
        val count = p_optionViewAdapter.itemCount
        val hireOptions: ArrayList<HireOrderDispatchRequest.HireOptions> =
            ArrayList()
        for (i in 0 until count) {
            // acceptList and hireOptionsList are read by the same index, so both must follow the
            // adapter's order and hold at least itemCount entries. For example, acceptList [1, 0,
            // 1] yields two options, using the setting ids of hireOptionsList[0] and [2].
            val accept = l_optionList.acceptList[i]
            // Only the value 1 counts as selected; any other flag value leaves that option out.
            if (accept == 1) {
                val option = HireOrderDispatchRequest.HireOptions()
                // Each request option carries only the setting id.
                option.setHireOptionSettingId(hireOptionsList[i].getHireOptionSettingId())
                hireOptions.add(option)
            }
        }

        /*** 各種金額表示処理 ***/if (hireOptions.size == 0) {
        // With nothing accepted, the options are set to null rather than an empty list. Both args
        // and its request must be non-null here, or this throws.
        args!!.getHireOrderDispatchRequest()!!.getHireOrderDispatch()
                .setHireOptions(null)
        } else {
            args!!.getHireOrderDispatchRequest()!!.getHireOrderDispatch()
                .setHireOptions(hireOptions)
        }
        displayFee()
    }

}
