/*
 * Writes a message to the Android log at debug level under the given tag.
 */
package com.quamedex.dfhwcloud.utils

import android.util.Log

object LogUtils {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
