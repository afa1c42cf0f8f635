// Stand-in for the shadowsocks service states (outside code).
package com.github.shadowsocks.bg

object BaseService {
    enum class State { Idle, Connecting, Connected, Stopping, Stopped, Replace }
}
