/*
 * Delegates to Md5Utils.MD5 and gives the 32-character lowercase hex digest.
 */
package com.shenma.merchantassist.utils

import com.quamedex.dfhwcloud.utils.Md5Utils

object MD5 {

    fun MD5(s: String): String = Md5Utils.MD5(s)
}
