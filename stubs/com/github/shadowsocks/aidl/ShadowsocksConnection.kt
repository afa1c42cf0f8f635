// Stand-in for the shadowsocks service connection (outside code): connect hands the callback the
// stand-in Core's state and registers it for state changes and log lines.
package com.github.shadowsocks.aidl

import android.content.Context
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(listenForDeath: Boolean) {

    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun rustLog(log: String) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var callback: Callback? = null
    var bandwidthTimeout = 0L
        private set

    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        Core.callbacks += callback
        // Called at once on the calling thread; the real connect binds the service and hears of it
        // later.
        callback.onServiceConnected(object : IShadowsocksService {
            override val state get() = Core.state.ordinal
        })
    }

    fun disconnect(context: Context) {
        val callback = callback ?: return
        Core.callbacks -= callback
        this.callback = null
        callback.onServiceDisconnected()
    }

    fun setBandwidthTimeout(timeout: Long) {
        bandwidthTimeout = timeout
    }
}
