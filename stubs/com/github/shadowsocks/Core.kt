// Stand-in for the shadowsocks VPN core (outside code, a device service that can't be had here).
// It runs no tunnel: it moves through its states, tells every connected callback, and passes a
// log line to rustLog when it starts and stops.
package com.github.shadowsocks

import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager

object Core {
    var CUSTOM_RULES_USER_CONTENT = ""
    var CUSTOM_RULES_USER_URL = ""

    var state = BaseService.State.Idle
        private set
    internal val callbacks = mutableListOf<ShadowsocksConnection.Callback>()

    /** Starting while connected replaces the running tunnel: it reports Replace, then Stopped. */
    fun startService() {
        if (state == BaseService.State.Connected) {
            move(BaseService.State.Replace, "replaced")
            move(BaseService.State.Stopped, null)
            return
        }
        val profile = ProfileManager.getActiveProfiles()!![0]
        // Callbacks hear Connecting and Connected at once on the calling thread, while the real
        // Core only starts the service and the states arrive later through the binder.
        move(BaseService.State.Connecting, null)
        move(BaseService.State.Connected, null)
        log("started ${profile.method} to ${profile.host}:${profile.remotePort}")
    }

    fun stopService() {
        if (state != BaseService.State.Connected && state != BaseService.State.Connecting) return
        move(BaseService.State.Stopping, null)
        move(BaseService.State.Stopped, null)
        log("stopped")
    }

    private fun move(next: BaseService.State, msg: String?) {
        state = next
        callbacks.toList().forEach { it.stateChanged(next, ProfileManager.getActiveProfiles()?.firstOrNull()?.name, msg) }
    }

    private fun log(line: String) = callbacks.toList().forEach { it.rustLog(line) }
}
