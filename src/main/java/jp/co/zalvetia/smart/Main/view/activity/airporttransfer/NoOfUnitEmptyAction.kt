/*
 * A no-argument callback that does nothing and returns Unit explicitly.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

val NoOfUnitEmptyAction = { -> Unit }
