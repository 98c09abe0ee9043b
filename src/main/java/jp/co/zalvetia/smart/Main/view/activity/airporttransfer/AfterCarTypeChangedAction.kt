/*
 * A no-argument callback whose body is empty, so invoking it does nothing.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

val AfterCarTypeChangedAction = { -> }
