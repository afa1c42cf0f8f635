/*
 * Receives socket events. onMessage is optional and ignores messages by default, while open,
 * failure and close must be handled.
 */
package com.quamedex.dfhwcloud.ws

import com.quamedex.dfhwcloud.bean.OrderData

abstract class WSCallback {

    open fun onMessage(response: BaseWSResponse<OrderData>) {
    }

    abstract fun onOpen()

    abstract fun onFailure(message: String?)

    abstract fun onClosed()
}
