package com.rentedex.autologin.bean

/**
 * 重新监听订单状态
 */
class VpnWsEvent
