/*
 * Names the same generic class as com.quamedex.dfhwcloud.ws.BaseWSResponse, so values pass between
 * both packages unchanged.
 */
package com.rentedex.autologin.bean

typealias BaseWSResponse<T> = com.quamedex.dfhwcloud.ws.BaseWSResponse<T>
