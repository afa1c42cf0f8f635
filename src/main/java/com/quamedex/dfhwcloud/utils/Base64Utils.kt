/*
 * Encodes bytes as Base64 on a single line with no line breaks, the form the tests decode with
 * NO_WRAP.
 */
package com.quamedex.dfhwcloud.utils

import android.util.Base64

object Base64Utils {

    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
