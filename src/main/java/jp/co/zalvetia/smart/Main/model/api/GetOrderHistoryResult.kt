/*
 * Parsed order history reply: a response holding a list of orders, each with its departure, status
 * codes and dispatched cars. Unknown JSON keys are ignored at every level.
 */
package jp.co.zalvetia.smart.Main.model.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest

/**getOrderHistoryResponse用**/
@JsonIgnoreProperties(ignoreUnknown = true)
class GetOrderHistoryResult : CommonArgs.ResponseArgs() {

  var response: GetOrderHistoryResponseObject? = null

  @JsonIgnoreProperties(ignoreUnknown = true)
  class GetOrderHistoryResponseObject : java.io.Serializable {

    var orders: MutableList<Order> = ArrayList()
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Order : java.io.Serializable {
    var orderChecked: Boolean = false
    var reserveDate: String? = null
    var taxiCompanyCode: String? = null
    var orderId: String = ""
    var orderType: Int = -1
    var orderStatus: Int = -1
    var displayOrderStatus: Int = -1
    var orderDate: String = ""
    /**
     * Reuses the dispatch request's Departure type and is never null; it holds a
     * default-constructed Departure when the reply omits it.
     */
    var departure: OrderDispatchRequest.Departure = OrderDispatchRequest.Departure()
    /**
     * Defaults to an empty list, so an order without cars can be iterated without null checks.
     */
    var cars: List<Car> = emptyList()
    var updateDate: String = ""

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class Car : java.io.Serializable {
    var doorNo: String? = null
    var radioNo: String? = null
    var carIndex: Int = -1
    var carStatus: Int = -1
  }

}
