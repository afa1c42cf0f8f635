package com.quamedex.dfhwcloud.bean

/**
 * 订单状态：1 正常，0 异常，2 到期
 */
data class OrderData(var order_status: Int = 0)
