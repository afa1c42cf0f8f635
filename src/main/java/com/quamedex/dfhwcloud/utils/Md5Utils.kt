/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes each of the 16 digest bytes as two
 * lowercase hex digits, always giving 32 characters.
 */
package com.quamedex.dfhwcloud.utils

import java.security.MessageDigest

object Md5Utils {

    /**
     * 32 位小写 MD5
     */
    @JvmStatic
    fun MD5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
