// Stand-in for the cloud-game SDK's listener (outside code, a remote device).
package com.quamedex.gamecloud

interface GameCloudListener {
    fun onGameStartFailure(code: Int, message: String?)
    fun onGameCloudOpenSuccess()
    fun onCloudMessage(type: CloudMessageType?, message: String?)
    fun onGameStartSuccess(pkg: String?, deviceId: String?, phoneId: String?)
    fun onGameExit()
    fun onTerminated()
}
