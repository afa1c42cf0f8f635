// Stand-in for the cloud-game SDK (outside code, a remote device that can't be had here). It
// streams no game: it answers through the listener on the main thread from its input. An empty
// game package is a start failure; otherwise the cloud opens and the game starts on a phone and
// device with generated ids. The remote start also tries a TCP connection to host:remotePort and
// reports VPN_SUCCESS or VPN_FAILURE first.
package com.quamedex.gamecloud

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

object GameCloudManager {
    const val CODE_NO_GAME = 100001

    private val handler = Handler(Looper.getMainLooper())

    /** The listener of the running game; the device calls its onGameExit and onTerminated. */
    var listener: GameCloudListener? = null
        private set

    fun startGame(
        activity: Activity, openId: String?, authToken: String?, ptoken: String?, pf: String?,
        pfKey: String?, qqNumber: String?, isNoLogin: Boolean, gamePack: String?, isRelease: Boolean,
        listener: GameCloudListener
    ) {
        this.listener = listener
        handler.post { start(gamePack) }
    }

    fun startGame(
        activity: Activity, openId: String?, authToken: String?, ptoken: String?, pf: String?,
        pfKey: String?, qqNumber: String?, isNoLogin: Boolean, gamePack: String?, isRelease: Boolean,
        isForceVpn: Boolean, pendingFlag: Boolean, host: String, remotePort: Int, password: String,
        listener: GameCloudListener
    ) {
        this.listener = listener
        Thread {
            val (type, message) = try {
                Socket().use { it.connect(InetSocketAddress(host, remotePort), 3000) }
                CloudMessageType.VPN_SUCCESS to "$host:$remotePort"
            } catch (e: Exception) {
                CloudMessageType.VPN_FAILURE to e.toString()
            }
            handler.post {
                this.listener?.onCloudMessage(type, message)
                start(gamePack)
            }
        }.start()
    }

    private fun start(gamePack: String?) {
        val listener = listener ?: return
        if (gamePack.isNullOrEmpty()) {
            listener.onGameStartFailure(CODE_NO_GAME, "no game package")
            return
        }
        listener.onGameCloudOpenSuccess()
        listener.onGameStartSuccess(gamePack, UUID.randomUUID().toString(), UUID.randomUUID().toString())
    }

    fun release() {
        listener = null
        handler.removeCallbacksAndMessages(null)
    }
}
