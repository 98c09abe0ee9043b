// Stand-in for play-services-oss-licenses (not served): the licences screen, a title only (an AppCompatActivity, like the library's).
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = TITLE
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(TextView(this).apply {
            text = TITLE
            textSize = 20f
            setPadding(padding, padding, padding, padding)
        })
    }

    private companion object {
        const val TITLE = "Open source licences"
    }
}
