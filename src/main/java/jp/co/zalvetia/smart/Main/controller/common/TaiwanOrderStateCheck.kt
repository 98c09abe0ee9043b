/*
 * Decides whether a taxi order needs background status polling and detects status changes between
 * successive API responses. isNeedCheck filters by company, ordering mode, display status and a
 * 24-hour window. The caller stores a baseline response with the setBefor methods, compares a
 * newer one with the isExitUpdate methods, and schedules the next poll with startTimer. stopTimer
 * cancels the pending run and clears both baselines, so comparisons return false until a new
 * baseline is stored.
 */
package jp.co.zalvetia.smart.Main.controller.common

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult

class TaiwanOrderStateCheck(infoFrom: String) {
    // ！！！設定済の条件に合致する注文が存在する場合、バックグランドで状態をチェックする必要がある
    companion object {
        /**
         * Hours added to the order start time to form the polling deadline.
         */
        const val CHECK_LIMIT_TIME = 24
        /**
         * Milliseconds; startTimer runs its action once after this 15-second delay.
         */
        const val CHECK_INTERVAL = 15 * 1000L
    }


    private var beforeHistoryResult: GetOrderHistoryResult.GetOrderHistoryResponseObject? = null
    private var beforeHistoryDetail: GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject? = null
    /**
     * Replaced on every start, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private var mainTimer: Timer = Timer()
    private var _infoFrom = ""

    init {
        _infoFrom = infoFrom
    }

    fun isNeedCheck( taxiCompanyCode:String, orderType:Int, displayOrderStatus:Int, orderDateStr: String ):Boolean{
        // 1.会社台湾
        if(taxiCompanyCode != Constans.TAXI_COMPANY_CODE.TAIWAN.code.toString()){
            return false
        }
        // 2.当日タクシー
        if(orderType != Constans.TAXI_MODE.MODE_NOW.value){
            return false
        }

        // 3.状態が実車,配車失敗,キャンセル
        if(displayOrderStatus == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.ACTUAL_CAR.code||
            displayOrderStatus == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.CANCEL.code ||
            displayOrderStatus == Constans.API_RESPONSE_DISPLAY_ORDER_STATUS.FAILURE_CAR_SEARCH.code){
            return false
        }

        // 4.出発日時から24時間以内
        val startAt = Utils.isoToDateTimeString(orderDateStr)
        // If Utils.toDate returns null, the !! throws a NullPointerException instead of returning
        // false.
        val startAtDate = Utils.toDate(startAt)!!

        val deadLine = Calendar.getInstance()
        deadLine.time = startAtDate
        // For example, an order starting at 10:00 gets a deadline of 10:00 the next day.
        deadLine.add(Calendar.HOUR, CHECK_LIMIT_TIME)
        val deadLineDate = deadLine.time

        val current = Calendar.getInstance()
        // The current time comes from Utils.getJapanNow, not the device's default clock. Because
        // the test is strictly greater, the exact deadline instant still counts as needing a
        // check.
        val japanNow = Utils.getJapanNow()
        current.time = japanNow
        val diffLine = current.time
        if(diffLine > deadLineDate){
            return false;
        }

        LogUtils().d("台湾大車隊>状態チェック>必要>Limit:${Utils.orderTimeToIso(deadLineDate)},Company:$taxiCompanyCode,OrderType:$orderType,DisplayOrderStatus:$displayOrderStatus,OrderDate:$orderDateStr")
        return true;
    }

    /**
     * A missing or empty current list, or a missing baseline, returns false. Different order
     * counts return true; for example, 3 before and 4 now. Otherwise it returns true as soon as an
     * order with a matching orderId has a different displayOrderStatus.
     */
    fun isExitUpdateByOrderHistory(currOrderHistory:GetOrderHistoryResult.GetOrderHistoryResponseObject? ):Boolean{
        val currOrderCount = currOrderHistory?.orders?.size ?: 0;
        if(currOrderCount == 0){
            return false;
        }
        val beforOrderCount = beforeHistoryResult?.orders?.size ?: 0;

        // 注文数変更があった場合,ここで終わり
        if(beforOrderCount == 0){
            return false;
        }
        if(currOrderCount != beforOrderCount){
            return true;
        }
        for(currOrder in currOrderHistory!!.orders!!){
            for(beforOrder in beforeHistoryResult!!.orders!!){
                if(currOrder.orderId == beforOrder.orderId){
                    // displayOrderStatusが変わった場合
                    if(currOrder.displayOrderStatus != beforOrder.displayOrderStatus ){
                        LogUtils().d("台湾大車隊>注文一覧>COMP>OrderId:${currOrder.orderId}>${currOrder.displayOrderStatus},${beforOrder.displayOrderStatus}")
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Only compares when both responses carry an order with the same orderId. A different id, or a
     * missing order on either side, gives false.
     */
    fun isExitUpdateByTaxiOrderHistoryDetail(currTaxiOrderHistoryDetail:GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject?  ):Boolean{

        val currOrder = currTaxiOrderHistoryDetail?.order
        if(currOrder == null){
            return false;
        }
        val beforOrder = beforeHistoryDetail?.order
        if(beforOrder == null){
            return false;
        }
        if(currOrder.orderId == beforOrder.orderId) {
            // displayOrderStatusが変わった場合
            LogUtils().d("台湾大車隊>注文詳細>COMP>OrderId:${currOrder.orderId}>${currOrder.displayOrderStatus},${beforOrder.displayOrderStatus}")
            if (currOrder.displayOrderStatus != beforOrder.displayOrderStatus) {
                return true;
            }

        }
        return false;
    }
    /**
     * Stores the list response that the next isExitUpdateByOrderHistory call compares against.
     */
    fun setBeforValueByOrderHistory(orderHistory:GetOrderHistoryResult.GetOrderHistoryResponseObject? ){
        this.beforeHistoryResult = orderHistory;
    }
    /**
     * Stores the detail response that the next isExitUpdateByTaxiOrderHistoryDetail call compares
     * against.
     */
    fun setBeforValueByTaxiOrderHistoryDetail(taxiOrderHistoryDetail:GetTaxiOrderHistoryDetailResult.GetTaxiOrderHistoryDetailResponseObject?){
        this.beforeHistoryDetail = taxiOrderHistoryDetail;
    }
    /**
     * Cancelling first means this instance holds at most one pending task. The action runs once on
     * the Timer's own background thread, not on the UI thread.
     */
    fun startTimer(action: () -> Unit){
        mainTimer.cancel()
        mainTimer = Timer()
        mainTimer.schedule(object : TimerTask() {
            override fun run() {
                if(action != null) {
                    LogUtils().d("台湾大車隊>$_infoFrom>タイマー実行>Timer Action>")
                    action.invoke()
                }
            }
        }, CHECK_INTERVAL)
    }
    /**
     * Besides cancelling the pending task, clears both baselines so stale responses are not
     * compared later.
     */
    fun stopTimer(){
        LogUtils().d("台湾大車隊>$_infoFrom>タイマー停止>Timer 開放>")
        mainTimer.cancel()

        beforeHistoryResult = null;
        beforeHistoryDetail = null;
    }
}
