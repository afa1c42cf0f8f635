/*
 * Every event method is open and does nothing, so a subclass overrides only the events it needs.
 */
package com.rentedex.autologin.ws

import com.rentedex.autologin.bean.BaseWSResponse

open class WsListener {

    open fun onOrderMessage(baseWSResponse: BaseWSResponse<OrderData>) {
    }

    open fun onError(msg: String) {
    }

    open fun onOpen() {
    }

    open fun onClosed() {
    }
}
