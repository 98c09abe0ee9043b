/*
 * Request that cancels the reservation identified by orderId for the given appKey, wrapped in a
 * CancelOrder instance.
 */
package jp.co.zalvetia.smart.Main.model.api

import java.io.Serializable

/**
 * 予約取消
 */
class CancelOrderRequest: Serializable {

    var cancelOrder: CancelOrder = CancelOrder()

    class CancelOrder: Serializable {
        // アプリキー
        var appKey: String = ""

        // 予約ID
        var orderId: String = ""
    }
}
