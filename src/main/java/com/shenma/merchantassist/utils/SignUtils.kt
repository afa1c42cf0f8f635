package com.shenma.merchantassist.utils

import com.quamedex.dfhwcloud.utils.CommonUtils

object SignUtils {

    fun getTimetampwx(): String = CommonUtils.getTimetampwx()
}
