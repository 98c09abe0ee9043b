/*
 * Writes Android log entries tagged with the calling class, method and line, read from the current
 * thread's stack; d and its variants write nothing.
 */
package jp.co.zalvetia.smart.Main.common

import android.util.Log

import java.util.regex.Pattern

// ログ出力を行うクラス
// 簡易的に表示位置を指定できるように機能拡充すること
class LogUtils {

    private fun getTag(): String
    {
        val deps = 4 // 呼び出し階層,,,  -> getTag -> v,e,i,w,d -> dCommunicationContent,dData(Utilsの場合は-1) -> その他(何階層かあるかも)
        return try {
            // Picks the frame of the code that called v, e, i or w. When that call went through a
            // Kotlin $default method, the real caller is one frame deeper.
            var ste = Thread.currentThread().stackTrace[deps]

            if (ste.methodName.indexOf("\$default") != -1){
                ste = Thread.currentThread().stackTrace[deps+1]
            }

            // パッケージを除いたクラス名
            val pattern = Pattern.compile("[\\.]+")
            val className = pattern.split(ste.className)
            // [クラス名] メソッド名 #行数
            "${className[className.size -1]} ${ste.methodName} #${ste.lineNumber}"

        } catch (e: Exception) {
            ""
        }
    }

    fun v(msg: String = "")
    {
        Log.v(getTag(), msg)
    }

    fun e(msg: String = "")
    {
        Log.e(getTag(), msg)
    }

    fun i(msg: String = "")
    {
        Log.i(getTag(), msg)
    }

    fun w(msg: String = "")
    {
        Log.w(getTag(), msg)
    }

    // 出力なし
    fun d(msg: String = "")
    {
    }

    // 出力なし
    fun <T> dCommunicationContent(mode: String, data: T, classname: String = "")
    {
    }

    // 出力なし
    fun dData(data: String, classname: String = "")
    {
    }

}
