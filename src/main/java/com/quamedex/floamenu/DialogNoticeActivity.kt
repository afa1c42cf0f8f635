/*
 * Shows the floating-menu notice layout as an activity; pressing its OK button calls
 * AppExitHelper.exit with this activity and then finishes it.
 */
package com.quamedex.floamenu

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.quamedex.floamenu.util.AppExitHelper

class DialogNoticeActivity : Activity() {

    companion object {
        const val TAG = "ScreenshotActivity"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_floatmenu_notice)
        findViewById<Button>(R.id.btn_alert_ok).setOnClickListener {
            //确定
            AppExitHelper.exit(this)
            finish()
        }

    }

}
