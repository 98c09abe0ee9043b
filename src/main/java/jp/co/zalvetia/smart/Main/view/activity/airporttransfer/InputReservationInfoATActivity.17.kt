package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchResult

class InputReservationInfoATActivity : BaseActivity() {
    /**
     * 配車ボタン２度押し防止フラグ
     */
    private var isNowProcessing = false

    /**
     * アクティビティの開始パラメータ
     */
    var startArgs = StartArgs()

    /**
     * 引数に基づいて空港送迎（往路）配車リクエストを作成する
     */
    private fun createOuroOrderRequest(): OrderDispatchRequest.OrderDispatchRequestObject {
        val orderDispatch = startArgs.orderDispatchRequest.orderDispatch
        val result = OrderDispatchRequest.OrderDispatchRequestObject()

        result.appKey = orderDispatch.appKey
        result.companyCodes = orderDispatch.companyCodes
        result.orderType = orderDispatch.orderType
        result.reserveDate = orderDispatch.reserveDate
        result.fareType = orderDispatch.fareType
        // Each leg's estimate comes from its own fare result, which must be loaded before the
        // request is built.
        result.estimateFare = getTransportationPrice(startArgs.ouroFareResult!!)
        result.routeId = orderDispatch.routeId

        result.departure.displayAddress = orderDispatch.departure.displayAddress
        result.departure.address = orderDispatch.departure.address
        result.departure.locationPoint = orderDispatch.departure.locationPoint
        // Line breaks are stripped from the memo before it is sent.
        result.departure.memo = orderDispatch.departure.memo?.replace("\n", "")
        result.departure.isLandmark = orderDispatch.departure.isLandmark
        result.departure.landmarkId = orderDispatch.departure.landmarkId

        result.destination.displayAddress = orderDispatch.destination.displayAddress
        result.destination.address = orderDispatch.destination.address
        result.destination.locationPoint = orderDispatch.destination.locationPoint
        result.destination.isLandmark = orderDispatch.destination.isLandmark
        result.destination.landmarkId = orderDispatch.destination.landmarkId

        result.applierName = orderDispatch.applierName

        result.passenger.passengerName = orderDispatch.passenger.passengerName
        result.passenger.kanjiName = orderDispatch.passenger.kanjiName
        result.passenger.englishName = orderDispatch.passenger.englishName
        result.passenger.tel1 = orderDispatch.passenger.tel1
        result.passenger.tel2 = orderDispatch.passenger.tel2
        result.passenger.phoneCountryCode = orderDispatch.passenger.phoneCountryCode
        result.passenger.email = orderDispatch.passenger.email
        result.passenger.gender = orderDispatch.passenger.gender
        result.passenger.numberPassenger = orderDispatch.passenger.numberPassenger
        result.passenger.numberLaggage = orderDispatch.passenger.numberLaggage

        result.paymentMethod = orderDispatch.paymentMethod
        result.authAccountId = orderDispatch.authAccountId
        result.paymentFare = orderDispatch.paymentFare
        result.useTollRoad = orderDispatch.useTollRoad
        result.useDiscount = orderDispatch.useDiscount
        result.radioNos = orderDispatch.radioNos
        result.carTypes = orderDispatch.carTypes
        result.driverCode = orderDispatch.driverCode
        result.driverAbilities = orderDispatch.driverAbilities
        result.driverRating = orderDispatch.driverRating
        result.maxCars = orderDispatch.maxCars
        result.numberCars = orderDispatch.numberCars
        result.languageCode = orderDispatch.languageCode

        // 空港送迎
        result.airpotTransferOrders = OrderDispatchRequest.AirpotTransferOrder()
        val airport = result.airpotTransferOrders!!
        // Requires the input request to carry airport transfer data; the outbound leg keeps the
        // entered flight details unchanged.
        airport.roundTripTargetOrderId = orderDispatch.airpotTransferOrders!!.roundTripTargetOrderId
        airport.flightCode = orderDispatch.airpotTransferOrders!!.flightCode
        airport.flightDatetime = orderDispatch.airpotTransferOrders!!.flightDatetime
        airport.flightType = orderDispatch.airpotTransferOrders!!.flightType

        //選択したオプション項目を登録
        val optionsOuro = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(true)
        } else {
            findSelectedOptions(false)
        }
        // Cleared first so the list holds only the setting IDs selected now.
        airport.airportTransferOptions.clear()
        for (option in optionsOuro) {
            airport.airportTransferOptions.add(option.airportTransferOptionSettingId)
        }

        //追加料金項目を登録
        val options = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findAdditionalOptions(true)
        } else {
            findAdditionalOptions(false)
        }
        // Cleared first so fees are not duplicated if the request is built again.
        airport.airportTransferAdditionalFees.clear()
        for (option in options) {
            airport.airportTransferAdditionalFees.add(option.airportTransferAdditionalFeeSettingId)
        }

        return result
    }

    /**
     * 復路のリクエストを生成する
     */
    private fun createFukuroOrderRequest(orderResult: OrderDispatchResult.ResultOrder): OrderDispatchRequest.OrderDispatchRequestObject {
        val orderDispatch = startArgs.orderDispatchRequest.orderDispatch
        val inputData = startArgs.inputExtension
        val result = OrderDispatchRequest.OrderDispatchRequestObject()

        result.appKey = orderDispatch.appKey
        result.orderType = orderDispatch.orderType
        result.companyCodes = orderDispatch.companyCodes
        // The return reservation time comes from the return input, not from the outbound order,
        // and must be set or this throws.
        result.reserveDate = Utils.orderTimeToIso(inputData.reserveDateForFukuro!!)
        result.fareType = orderDispatch.fareType
        // Fails if the return fare result has not been loaded.
        result.estimateFare = getTransportationPrice(startArgs.fukuroFareResult!!)
        result.routeId = orderDispatch.routeId

        //出発地と目的地の入れ替え
        result.departure.displayAddress = orderDispatch.destination.displayAddress
        result.departure.address = orderDispatch.destination.address
        // Throws if the outbound destination has no location point, so a return request is never
        // sent without a pickup point.
        result.departure.locationPoint = orderDispatch.destination.locationPoint!!
        result.departure.isLandmark = orderDispatch.destination.isLandmark
        result.departure.landmarkId = orderDispatch.destination.landmarkId
        result.departure.memo = orderDispatch.departure.memo?.replace("\n", "")   // 往路の出発地のメモを復路の出発地欄に入力

        result.destination.displayAddress = orderDispatch.departure.displayAddress
        result.destination.address = orderDispatch.departure.address
        result.destination.locationPoint = orderDispatch.departure.locationPoint
        result.destination.isLandmark = orderDispatch.departure.isLandmark
        result.destination.landmarkId = orderDispatch.departure.landmarkId

        result.applierName = orderDispatch.applierName

        result.passenger.passengerName = orderDispatch.passenger.passengerName
        result.passenger.kanjiName = orderDispatch.passenger.kanjiName
        result.passenger.englishName = orderDispatch.passenger.englishName
        result.passenger.tel1 = orderDispatch.passenger.tel1
        result.passenger.tel2 = orderDispatch.passenger.tel2
        result.passenger.phoneCountryCode = orderDispatch.passenger.phoneCountryCode
        result.passenger.email = orderDispatch.passenger.email
        result.passenger.gender = orderDispatch.passenger.gender
        result.passenger.numberPassenger = orderDispatch.passenger.numberPassenger
        result.passenger.numberLaggage = orderDispatch.passenger.numberLaggage

        result.paymentMethod = orderDispatch.paymentMethod
        result.authAccountId = orderDispatch.authAccountId
        result.paymentFare = orderDispatch.paymentFare
        result.useTollRoad = orderDispatch.useTollRoad
        result.useDiscount = orderDispatch.useDiscount
        result.radioNos = orderDispatch.radioNos
        result.carTypes = orderDispatch.carTypes
        result.driverCode = orderDispatch.driverCode
        result.driverAbilities = orderDispatch.driverAbilities
        result.driverRating = orderDispatch.driverRating
        result.maxCars = orderDispatch.maxCars
        result.numberCars = orderDispatch.numberCars
        result.languageCode = orderDispatch.languageCode

        // 空港送迎
        result.airpotTransferOrders = OrderDispatchRequest.AirpotTransferOrder()
        val airport = result.airpotTransferOrders!!
        // 復路の便情報を作成する
        if (orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            airport.flightType = Constans.FLIGHT_TYPE.LANDING.value // 入力された便情報のフライトタイプから切り替え
        } else {
            airport.flightType = Constans.FLIGHT_TYPE.DEPARTURE.value // 入力された便情報のフライトタイプから切り替え
        }
        // 便名と便の時刻も入力されたものを使う
        if (inputData.flightDateTimeHolderForFukuro != null) {
            airport.flightDatetime = Utils.orderTimeToIso(inputData.flightDateTimeHolderForFukuro!!)
        } else {
            // Cleared explicitly when no return flight time was entered, so the request never
            // carries a value from elsewhere.
            airport.flightDatetime = null
        }
        airport.flightCode = inputData.flightCodeForFukuro
        // Links the return order to the outbound order, so this request can only be built after
        // the outbound dispatch has returned its result.
        airport.roundTripTargetOrderId = orderResult.orderId

        //選択したオプション項目を登録
        val optionsFukuro = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findSelectedOptions(false)
        } else {
            findSelectedOptions(true)
        }
        airport.airportTransferOptions.clear()
        for (option in optionsFukuro) {
            airport.airportTransferOptions.add(option.airportTransferOptionSettingId)
        }

        //追加料金項目を登録
        val options = if (startArgs.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType == Constans.FLIGHT_TYPE.DEPARTURE.value) {
            findAdditionalOptionsFukuro(false)
        } else {
            findAdditionalOptionsFukuro(true)
        }
        airport.airportTransferAdditionalFees.clear()
        for (option in options) {
            airport.airportTransferAdditionalFees.add(option.airportTransferAdditionalFeeSettingId)
        }

        return result
    }

    /**
     * 配車ボタン２度押し防止処理終了イベント
     */
    private fun endAcceptButton() {
        LogUtils().d()

        // Re-enables the dispatch button; until this runs, every further tap is ignored.
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * 配車リクエストを出す（最初の処理）
     */
    fun orderDispatchStart() {
        LogUtils().d()

        // Repeated taps while a dispatch is in progress are ignored.
        if (isNowProcessing) {
            LogUtils().d("クリック無視")
            return
        }
        // Set before the dispatch starts and left set until the end handler clears it, so a second
        // tap during the request sends nothing.
        isNowProcessing = true
        LogUtils().d("クリック無効")

        orderDispatch()
    }

    /**
     * 引数に基づいて配車リクエストを出す
     */
    private fun orderDispatch() {

        // The progress dialog is shown before the outbound order is sent.
        Utils.showProgress(this, layoutInflater, getString(R.string.title_quest_input_dialog))

        // Only the outbound order is sent here; the return request needs the outbound order ID.
        orderDispatchOuro()
    }

}
