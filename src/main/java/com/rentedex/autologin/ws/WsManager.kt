/*
 * Singleton that adapts a WsListener to WSCallback and opens the order-status socket at
 * ApiConstants.WS_ORDER_STATUS, with uncode as the only query field. It owns its own WSManager,
 * separate from WSManager's singleton, so close affects only this socket. Each connect replaces
 * the previous connection.
 */
package com.rentedex.autologin.ws

import com.quamedex.dfhwcloud.ws.WSCallback
import com.quamedex.dfhwcloud.ws.WSManager
import com.rentedex.autologin.ApiConstants
import com.rentedex.autologin.bean.BaseWSResponse

/**
 * 订单状态长连接，连接到 ApiConstants.WS_ORDER_STATUS
 */
class WsManager private constructor() {

    companion object {
        private val INSTANCE by lazy { WsManager() }

        @JvmStatic
        fun getInstance(): WsManager = INSTANCE
    }

    private val socket = WSManager()

    fun connect(listener: WsListener, code: String) {
        socket.open(object : WSCallback() {
            override fun onMessage(response: BaseWSResponse<OrderData>) = listener.onOrderMessage(response)

            override fun onOpen() = listener.onOpen()

            override fun onFailure(message: String?) = listener.onError(message.toString())

            override fun onClosed() = listener.onClosed()
        }, ApiConstants.WS_ORDER_STATUS, mapOf("uncode" to code))
    }

    fun close() {
        socket.disconnect()
    }
}
