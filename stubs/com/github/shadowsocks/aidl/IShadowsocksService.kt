// Stand-in for the shadowsocks service interface (outside code): the service's state ordinal.
package com.github.shadowsocks.aidl

/**
 * Holds only state; the real AIDL interface also registers callbacks.
 */
interface IShadowsocksService {
    val state: Int
}
