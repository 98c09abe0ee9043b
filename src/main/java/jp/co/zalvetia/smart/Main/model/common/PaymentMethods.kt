/*
 * Maps the integer payment method ids used in orders to enum entries. Ids 2 and 3 have no entry.
 */
package jp.co.zalvetia.smart.Main.model.common

import java.io.Serializable

/// <summary>
/// 支払い方法です。
/// </summary>
enum class PaymentMethods(val id: Int) : Serializable {
    /// <summary>
    /// 00: 車内決済。
    /// </summary>
    InCarSettlement(0),

    /// <summary>
    /// 01: クレジットカード（オンライン決済）。
    /// </summary>
    OnlineCreditCardSettlement(1),

    /// <summary>
    /// 04: Tacpo（オンライン決済）。
    /// </summary>
    OnlineTacpoSettlement(4);

    companion object {
        /**
         * Overloads the enum's String valueOf with a lookup by id. Every entry whose id matches is
         * collected and the first is returned, so valueOf(4) gives OnlineTacpoSettlement and
         * valueOf(2) throws IllegalArgumentException.
         */
        fun valueOf(typeId: Int): PaymentMethods {
            val list = values()

            val elements = mutableListOf<PaymentMethods>()

            for (element in list) {
                if (element.id == typeId) {
                    elements.add(element)
                }
            }

            val result = elements.firstOrNull()
                ?: throw IllegalArgumentException("no such enum object for the typeId: $typeId")

            return result
        }
    }
}
