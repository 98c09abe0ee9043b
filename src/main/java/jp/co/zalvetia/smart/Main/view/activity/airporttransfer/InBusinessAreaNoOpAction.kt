/*
 * Stateless callback that does nothing, usable wherever a Function0 step is required.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

/**
 * 何もせずに終了するアクション。
 */
object InBusinessAreaNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
