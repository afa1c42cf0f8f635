/*
 * Builds request fields: random strings, timestamps in whole seconds, and an MD5 signature over
 * the sorted fields.
 */
package com.quamedex.dfhwcloud.utils

import android.content.Context

object CommonUtils {

    private const val CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

    /**
     * Each of the length characters is drawn from the 62 in CHARS. A length of zero or less gives
     * an empty string.
     */
    fun getRandomString(length: Int): String = (1..length).map { CHARS.random() }.joinToString("")

    /**
     * 当前 Unix 时间（秒）
     */
    @JvmStatic
    fun getTimestamp(): String = (System.currentTimeMillis() / 1000).toString()

    /**
     * 签名：除 signature 外的全部字段按名称排序，写成 name=value 以 & 连接后取 MD5
     */
    fun getSignature(context: Context, params: Map<String, String?>): String =
        Md5Utils.MD5(params.filterKeys { it != "signature" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" })
}
