/*
 * Shows one or two number wheels set up from an Args object and hands the chosen numbers back to
 * the caller. restoreInstanceState must run before any view setup, because every later step reads
 * args with !!. Each wheel's change listener writes straight into args. That same object is what
 * onSaveInstanceState stores in BackUpData and what the accept button returns under Args.KEY with
 * RESULT_OK. The back button, the cancel button and the system back key all finish with
 * RESULT_CANCELED and no data.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectNumberRollActivity : BaseActivity() {

    class Result : Serializable {
        companion object {
            const val KEY = "SelectNumberRollActivity.Result"
        }
    }

    /**
     * Input and output of this screen: a null leftNumber or rightNumber hides that side, while a
     * non-null one is the wheel's starting value and is overwritten with the user's choice.
     */
    class Args(override var activityID: Int) :
        CommonArgs.BaseArgs(activityID) {

        var leftNumber: Int? = null

        var leftSetting = Setting()

        var rightNumber: Int? = null

        var rightSetting = Setting()

        var separatorLabel = "/"

        var explanation: String? = null

        var backgroundResource: Int? = null

        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR

        var headerTitle: String? = null

        companion object {
            const val KEY = "SelectNumberRollActivity.SendData"
        }
    }

    /**
     * Range and label for one wheel; with the defaults, min and max are both 0, so the wheel
     * offers only 0.
     */
    class Setting : Serializable {
        var selectUnit = 1

        var min = 0

        var max = 0

        var wrapSelectorWheel = true

        var label = ""
    }

    /**
     * Wrapper saved into the instance-state bundle so that edited values survive recreation of the
     * activity.
     */
    class BackUpData: Serializable {
        var args: Args? = null

        companion object {
            const val KEY = "SelectNumberRollActivity.BackUp"
        }
    }


    private var args: Args? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        restoreInstanceState(savedInstanceState)

        this.setContentView(R.layout.select_number_roll_layout)

        // Relies on args having been set by restoreInstanceState above.
        setTabHeader(args!!.headerTitle, args!!.headerType)

        CommonFunction.menuHide(this)

        // 戻るボタン
        (getBackButton() as View).setOnSingleClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<TextView>(R.id.explanation).run {
            text = args!!.explanation
        }

        val cancelButton = findViewById<TextView>(R.id.cancelButton).apply {
            setOnSingleClickListener {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }

        val acceptButton = findViewById<TextView>(R.id.acceptButton).apply {
            setOnSingleClickListener {
                if (isValidations()) {
                    val resultData = Intent(this@SelectNumberRollActivity, SelectNumberRollActivity::class.java)
                    // args already holds the current wheel values, because each picker listener
                    // updates it on every change.
                    resultData.putExtra(Args.KEY, args as Serializable)
                    setResult(Activity.RESULT_OK, resultData)
                    finish()
                }
            }
        }

        // One background resource is applied to both buttons; when it is null, the layout's own
        // backgrounds stay.
        if (args!!.backgroundResource != null) {
            cancelButton.setBackgroundResource(args!!.backgroundResource!!)
            acceptButton.setBackgroundResource(args!!.backgroundResource!!)
        }

        displayPicker()
    }


    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // A saved bundle wins over the launching intent, so values edited before a rotation are
        // kept instead of the caller's originals.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.args = backUpData.args
        } else {
            // The launching intent must carry an Args under Args.KEY, or this cast fails and
            // onCreate goes no further.
            val extras = intent.getSerializableExtra(Args.KEY) as Args
            this.args = extras
        }
    }


    private fun isValidations ():Boolean {
        LogUtils().d()

        return true
    }

    private fun displayPicker() {
        LogUtils().d()

        if(args!!.leftNumber == null){
            findViewById<LinearLayout>(R.id.leftArea).run {
                visibility = View.GONE
            }
        }else{
            // min and max are assigned before value so that the starting number is applied against
            // the configured range.
            findViewById<NumberPicker>(R.id.leftPicker).run {
                minValue = args!!.leftSetting.min
                maxValue = args!!.leftSetting.max
                wrapSelectorWheel = args!!.leftSetting.wrapSelectorWheel
                value = args!!.leftNumber!!
                // Keeps args in step with the wheel; both the saved state and the accept result
                // read from it.
                setOnValueChangedListener { _, _, newVal ->  args!!.leftNumber = newVal}
            }
            findViewById<TextView>(R.id.leftLabel).run {
                text = args!!.leftSetting.label
            }
        }

        if(args!!.rightNumber == null){
            findViewById<LinearLayout>(R.id.rightArea).run {
                visibility = View.GONE
            }
        }else{
            findViewById<NumberPicker>(R.id.rightPicker).run {
                minValue = args!!.rightSetting.min
                maxValue = args!!.rightSetting.max
                wrapSelectorWheel = args!!.rightSetting.wrapSelectorWheel
                value = args!!.rightNumber!!
                setOnValueChangedListener { _, _, newVal ->  args!!.rightNumber = newVal}
            }
            findViewById<TextView>(R.id.rightLabel).run {
                text = args!!.rightSetting.label
            }
        }
        // A separator is shown only between two wheels; if either side is hidden, its whole area
        // is removed. For example, leftNumber 3 with rightNumber null shows one wheel and no
        // separator label.
        if (args!!.leftNumber != null && args!!.rightNumber != null) {
            findViewById<TextView>(R.id.separator).run {
                text = args!!.separatorLabel
            }
        } else {
            findViewById<LinearLayout>(R.id.separatorArea).run {
                visibility = View.GONE
            }
        }
    }


    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        // Stores the same args instance, including any wheel changes made so far.
        var backUpData = BackUpData().apply {
            this.args = this@SelectNumberRollActivity.args
        }

        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * Handled the same as the cancel button, so the caller receives no values.
     */
    override fun onBackPressed() {
        LogUtils().d()

        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
