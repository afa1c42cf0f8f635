/*
 * Builds backend addresses from BASE_URL, which re-reads the system property on every access, so a
 * value set later takes effect.
 */
package com.rentedex.autologin

import com.quamedex.floamenu.ServerUrls

object ApiConstants {

    /**
     * 后台地址：系统属性 autologin.base_url，默认为本机的后台替身
     */
    val BASE_URL: String get() = System.getProperty("autologin.base_url", "http://127.0.0.1:8620/")

    val POST_OPEN_VPNORDER get() = BASE_URL + "quick/openVpnOrder"

    val POST_REPORT_VPNLOG get() = BASE_URL + "quick/reportVpnLog"

    val POST_VPN_CONTENTREPORT get() = BASE_URL + ServerUrls.reportVpnExtLogUrl

    /**
     * 订单状态长连接
     */
    val WS_ORDER_STATUS get() = BASE_URL.replaceFirst("http", "ws") + "ws"
}
