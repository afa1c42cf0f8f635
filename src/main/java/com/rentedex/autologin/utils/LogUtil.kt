/*
 * Forwards to LogUtils.d, so messages are written at debug level.
 */
package com.rentedex.autologin.utils

import com.quamedex.dfhwcloud.utils.LogUtils

object LogUtil {

    fun log(tag: String, msg: String) = LogUtils.d(tag, msg)
}
