package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.view.View
import android.widget.ImageView
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetEmptyCarsRequestManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectPickupLocationActivity: BaseActivity() {
    /** 引数  */
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

    private var nowLocation: CommonArgs.LatLngData? = null
    private var isPossibleGetEmptyCars = true
    private var getEmptyCarsInterval = 2000L
    private var isActiveGetEmptyCars = false
    private lateinit var carPointButton: ImageView

  /**
   * 営業エリア判定開始
   */
  private fun checkBusinessArea()
  {
      LogUtils().d()
      val prefsProfile = getSharedPreferences("MKtaxi", MODE_PRIVATE)

      val request = IsInBusinessAreaRequest()
      request.isInBusinessArea.appCompanyCode = "000001"
      request.isInBusinessArea.appKey = prefsProfile.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
      // nowLocation must be set before this call, and selectPickupLocationArgs must be set too, or
      // !! throws.
      request.isInBusinessArea.location = nowLocation!!
      request.isInBusinessArea.orderType = this.selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType // 配車方法
      request.isInBusinessArea.locationType = Constans.LOCATION_TYPE.OTHER.value
      request.isInBusinessArea.numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value

      // The progress view is shown only while the activity is not finishing. The callback
      // dismisses it under the same check.
      if (!isFinishing)
      {
          Utils.showProgress(this, layoutInflater)
      }

      LogUtils().d("CallHere>" + "初期表示" + ">" + "営業エリア判定" + ">" + "その他：端末位置>"
              + request.isInBusinessArea.location.lat + "," + request.isInBusinessArea.location.lon)

      val isInBusinessAreaManager = IsInBusinessAreaManager(this, prefsProfile, request, { it ->
          if (!isFinishing) {
              Utils.dismissProgress()
          }
          when (it.status) {
              ConnectionHelper.Companion.Result.Status.SUCCESS ->
              {
                  if (it.data!!.success)
                  {
                      LogUtils().d("API成功:")
                      // Only the first returned company is used. first() throws
                      // NoSuchElementException on an empty list, and a null response or list fails
                      // at !!.
                      this.selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode = it.data!!.response?.taxiCompanies!!.first().taxiCompanyCode
                      this.checkUseShowEmptyCars()
                  }
                  else
                  {
                      LogUtils().d("API失敗: 何もしない")
                  }

              }
              else ->
              {
                  LogUtils().d("HTTP失敗: 何もしない")
              }
          }
      })
      isInBusinessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
  }

    /** 空車動態表示利用判定開始  */
    private fun checkUseShowEmptyCars() {
        LogUtils().d()
        // Without a company code from the business-area check, this returns before touching
        // carPointButton, so the button keeps its current visibility.
        val currentTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode ?: return
        val master = ActivityList.getMaster(this)
        val taxiCompanies = master.response!!.taxiCompanies!!
        val company = taxiCompanies.find { it.taxiCompanyCode == currentTaxiCompanyCode }
        val service = company?.services?.find { it.serviceId == Constans.SERVICE_ID.USE_SHOW_EMPTYCAR.value }

        // A missing company or a missing service is handled the same as a disabled service, and
        // the button is hidden.
        if (company != null && service != null) {
            val enabled = service.enabled
            if (enabled) {
                LogUtils().d("空車動態表示利用可能：周辺空車車両表示利用可能.enabled = " + enabled)
                //  空車動態データ取得起動
                this.checkStartGetEmptyCars()

                // Auto display polls every 2 s with no button. Otherwise the button is shown and
                // failed polls retry every 10 s.
                if (company.showEmptyVehicleOnMap) {
                    LogUtils().d("空車動態自動表示：showEmptyVehicleOnMap = " + company.showEmptyVehicleOnMap)
                    this.getEmptyCarsInterval = 2000
                    // This may run from a network callback. runOnUiThread moves the visibility
                    // change onto the UI thread, and runs it at once if already there.
                    runOnUiThread {
                        this.carPointButton.visibility = View.GONE
                    }
                    isActiveGetEmptyCars = true
                } else {
                    LogUtils().d("空車動態ボタン押下で表示：showEmptyVehicleOnMap = " + company.showEmptyVehicleOnMap)
                    this.getEmptyCarsInterval = 10000
                    runOnUiThread {
                        this.carPointButton.visibility = View.VISIBLE
                    }
                }
            } else {
                LogUtils().d("空車動態表示利用不可：周辺空車車両表示利用可能.enabled = " + enabled)
                runOnUiThread {
                    this.carPointButton.visibility = View.GONE
                }
            }
        } else {
            LogUtils().d("空車動態表示利用不可：周辺空車車両表示利用可能 = " + service)
            runOnUiThread {
                this.carPointButton.visibility = View.GONE
            }
        }
    }

    /** 空車動態データ取得  */
    fun getEmptyCarsRequest() {
        LogUtils().d()
        // With no company code yet, no request is sent and polling stops here.
        val currentTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        if (currentTaxiCompanyCode == null) {
            return
        }

        // The search is limited to the single company found by the business-area check.
        val companies:ArrayList<String> = arrayListOf(this.selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode!!)
        val prefs = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val request = GetEmptyCarsReqRequest()
        request.getEmptyCarsRequest.appCompanyCode = "000001"
        request.getEmptyCarsRequest.appKey = prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
        request.getEmptyCarsRequest.currentPoint.setLocation(nowLocation!!)
        request.getEmptyCarsRequest.radius = 500
        request.getEmptyCarsRequest.maxCars = 0
        request.getEmptyCarsRequest.companyCodes = companies

        val manager = GetEmptyCarsRequestManager(this, prefs, request, {
            getEmptyCarsRequestCallback(it)
        })
        manager.startProcess(Constans.PROCESS_NAME.GET_EMPTY_CARS_REQUEST)
    }

    /** コールバック  */
    private fun getEmptyCarsRequestCallback(result: ConnectionHelper2.Companion.Result<GetEmptyCarsReqResult>) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功:")
                    // The request call returns only a searchingRequestsID, and the cars are
                    // fetched with that ID in a second call. This fixed 1000 ms wait runs before
                    // that call and blocks the calling thread.
                    Thread.sleep(1000)
                    getEmptyCarsResult(result.data!!.response!!.searchingRequestsID)
                } else {
                    LogUtils().d("API失敗:")
                    // After an API failure, this waits getEmptyCarsInterval ms (2000 in
                    // auto-display mode, 10000 in button mode) and then retries. There is no retry
                    // count, so the loop continues while failures keep arriving.
                    Thread.sleep(getEmptyCarsInterval)
                    if (isPossibleGetEmptyCars) {
                        getEmptyCarsRequest()
                    } else {
                        checkStartGetEmptyCars()
                    }
                }
            }
            else -> {
                LogUtils().d("HTTP失敗:")
                // An HTTP failure uses the same wait and retry path as an API failure.
                Thread.sleep(getEmptyCarsInterval)
                if (isPossibleGetEmptyCars) {
                    getEmptyCarsRequest()
                } else {
                    checkStartGetEmptyCars()
                }
            }
        }
    }
}
