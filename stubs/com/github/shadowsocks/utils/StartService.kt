// Stand-in for the shadowsocks VPN start contract (outside code): asks VpnService.prepare, and
// starts the stand-in Core once the permission is there. The result is true when the start failed.
package com.github.shadowsocks.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.result.contract.ActivityResultContract
import com.github.shadowsocks.Core

class StartService : ActivityResultContract<Void?, Boolean>() {

    override fun getSynchronousResult(context: Context, input: Void?): SynchronousResult<Boolean>? {
        // Always asks for VPN permission; the real contract asks only in VPN service mode.
        if (VpnService.prepare(context) != null) return null
        Core.startService()
        return SynchronousResult(false)
    }

    override fun createIntent(context: Context, input: Void?): Intent = VpnService.prepare(context)!!

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) return true
        Core.startService()
        return false
    }
}
