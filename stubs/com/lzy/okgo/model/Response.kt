// Stand-in for the OkGo HTTP client's response (outside code that no registry serves).
package com.lzy.okgo.model

/**
 * Carries only a body; OkGo's Response also holds the code, headers and exception.
 */
class Response<T>(private val body: T) {
    fun body(): T = body
}
