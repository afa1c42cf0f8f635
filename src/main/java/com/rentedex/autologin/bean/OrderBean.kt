/*
 * Holds an order id and code. It is Serializable so it can travel as an Intent extra.
 */
package com.rentedex.autologin.bean

import java.io.Serializable

data class OrderBean(var orderid: String = "", var code: String = "") : Serializable
