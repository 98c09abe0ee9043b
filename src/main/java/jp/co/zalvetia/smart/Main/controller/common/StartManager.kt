/*
 * Declares one call for starting a named process, optionally with the process to go back to.
 */
package jp.co.zalvetia.smart.Main.controller.common

import jp.co.zalvetia.smart.Main.common.Constans

interface StartManager {
    fun startProcess(
        processName: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME? = null
    )
}
