/*
 * Holds request endpoint strings: five are paths with no scheme or host, while realIpUrl alone is
 * a complete http URL.
 */
package com.quamedex.floamenu

object ServerUrls {

    const val setTokenRentUrl = "Quick/setTokenRent"

    const val addReportErrUrl = "Quick/addReportErr"

    const val serverOrderTokenUrl = "quick/getServerOrderToken"

    const val haoUpgradeTokenUrl = "quickLogin/getHaoUpgradeToken"

    const val reportVpnExtLogUrl = "quick/reportVpnExtLog"

    //获取真实ip
    const val realIpUrl="http://speed.example/realip"
}
