/*
 * Names the same class as com.quamedex.dfhwcloud.bean.OrderData for this package.
 */
package com.rentedex.autologin.ws

typealias OrderData = com.quamedex.dfhwcloud.bean.OrderData
