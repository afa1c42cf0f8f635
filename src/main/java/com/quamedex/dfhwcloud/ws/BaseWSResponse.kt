/*
 * Wraps the data field of a socket message. data stays null when the message has none.
 */
package com.quamedex.dfhwcloud.ws

data class BaseWSResponse<T>(var data: T? = null)
