// Stand-in for the cloud-game SDK's message types (outside code, a remote device).
package com.quamedex.gamecloud

enum class CloudMessageType { VPN_SUCCESS, VPN_FAILURE }
