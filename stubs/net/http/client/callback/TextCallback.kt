// Stand-in for the HTTP client's text callback (outside code that no registry serves).
package net.http.client.callback

import com.lzy.okgo.model.Response

abstract class TextCallback {
    abstract fun onSuccess(response: Response<String>?)

    open fun onError(response: Response<String>?) {}
}
