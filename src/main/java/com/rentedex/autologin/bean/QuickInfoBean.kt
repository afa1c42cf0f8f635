/*
 * Parsed from the quick_info JSON. Only the name of each quick type is read.
 */
package com.rentedex.autologin.bean

data class QuickInfoBean(var quick_type: List<QuickType> = emptyList()) {

    data class QuickType(var name: String = "")
}
