// Stand-in for a shadowsocks server profile (outside code).
package com.github.shadowsocks.database

data class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-gcm",
    var proxyApps: Boolean = false,
    var individual: String = "",
)
