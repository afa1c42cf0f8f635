/*
 * Delegates to CommonUtils.getTimestamp and gives the current Unix time in seconds.
 */
package com.shenma.merchantassist.utils

import com.quamedex.dfhwcloud.utils.CommonUtils

object SignUtils {

    fun getTimestamp(): String = CommonUtils.getTimestamp()
}
