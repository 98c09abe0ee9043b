/*
 * Lists service-center contacts read from the bundled CompanyInformationList.json asset and offers
 * to call the one tapped. onCreate turns each JSON object into a CallServiceCenterItem and passes
 * the filled CallServiceCenterList to a CallServiceCenterAdapter. It also sets the adapter's
 * callback, which receives the tapped position. The callback looks that entry up in the same list
 * the adapter shows and passes its name and number to showCallDialog, whose positive button hands
 * the number to callOrDial.
 */
package jp.co.zalvetia.smart.Main.view.activity.misc.callServiceCenter

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.BufferedReader
import java.io.InputStreamReader

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.listcontroller.callservicecenterlist.CallServiceCenterAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CallServiceCenterList
import jp.co.zalvetia.smart.Main.model.common.CallServiceCenterList.CallServiceCenterItem
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

import org.json.JSONException
import org.json.JSONObject

class CallServiceCenterActivity : BaseActivity(), OnItemClickListener {
    private val drawerHelper = MenuDrawerHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_service_center)
        setTabHeader(getString(R.string.call_service_center), Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)
        getBackButton()?.setOnSingleClickListener {
            finish()
        }
        val assetManager = resources.assets
        // JSONデータを文字列として取得
        val inputStream = assetManager.open("CompanyInformationList.json")
        val reader = BufferedReader(InputStreamReader(inputStream))
        // use closes the reader, and with it the asset stream, after the whole file is read into
        // one string.
        val json = reader.use { it.readText() }

        val callServiceCenterList = CallServiceCenterList()

        // The RecyclerView is set up only inside this try, so if parsing fails it gets no adapter
        // and shows no rows.
        try {
            val jsonObject = JSONObject(json)
            val jsonGarbage = jsonObject.getJSONArray("CompanyInformationList")
            // Each object needs both companyName and companyTel, because a missing key throws
            // JSONException and stops the whole list from being shown.
            for (i in 0..<jsonGarbage.length()) {
                val garbage = jsonGarbage.getJSONObject(i)
                val Callservice = CallServiceCenterItem()
                Callservice.companyName = garbage.getString("companyName").toString()
                Callservice.companyTel = garbage.getString("companyTel").toString()
                callServiceCenterList.list.add(Callservice)
            }
            val mRecyclerView = findViewById<RecyclerView>(R.id.CompanyList)
            val adapter = CallServiceCenterAdapter(callServiceCenterList, this)
            // Entries whose companyTel is null, empty or only whitespace are ignored on tap, so no
            // dialog opens for them.
            adapter.callback = { position ->
                val companyName: String = callServiceCenterList.list[position].companyName
                val callCenterPhoneNumber: String? = callServiceCenterList.list[position].companyTel
                if (!callCenterPhoneNumber.isNullOrBlank()) {
                    showCallDialog(companyName, callCenterPhoneNumber)
                }
            }
            mRecyclerView.adapter = adapter
            // A vertical LinearLayoutManager shows the companies from top to bottom in JSON order.
            mRecyclerView.layoutManager = LinearLayoutManager(this)
            mRecyclerView.adapter?.notifyDataSetChanged()

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the user to confirm the company and number before any call is started; the caller has
     * already checked that the number is not blank.
     */
    internal fun showCallDialog(companyName: String, callCenterPhoneNumber: String) {
        val logUtils = LogUtils()
        logUtils.d()

        val builder = AlertDialog.Builder(this@CallServiceCenterActivity)
        builder.setTitle(getString(R.string.call_service_center))
        builder.setMessage(companyName + "\n\u3000\u3000\u3000\u3000\u3000" + callCenterPhoneNumber)
        // The dialog is not cancelable, so a back press or an outside tap does not close it and
        // only the two buttons do.
        builder.setCancelable(false)
        // ACTION_CALL places the call directly instead of opening the dialer, which needs the
        // CALL_PHONE permission at run time. Without it, the dialer is opened instead.
        builder.setPositiveButton(R.string.btn_tell) { dialogInterface, _ ->
            callOrDial(callCenterPhoneNumber)
        }
        // Close only dismisses the dialog, so no call or dialer is started.
        builder.setNegativeButton(R.string.btn_close) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        builder.show()
    }
}
