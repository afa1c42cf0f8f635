// Stand-in for an HTTP client that no registry serves: a real GET with OkHttp, answered on the
// main thread through onSuccess (2xx) or onError (any other status, or no answer).
package net.http.client

import android.os.Handler
import android.os.Looper
import com.lzy.okgo.model.Response
import net.http.client.callback.TextCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

object HttpClient {
    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun get(url: String) = GetRequest(url)

    class GetRequest(private val url: String) {
        private var tag: Any? = null

        fun tag(tag: Any) = apply { this.tag = tag }

        fun execute(callback: TextCallback) {
            client.newCall(Request.Builder().url(url).tag(tag).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post { callback.onError(Response(e.toString())) }
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    val body = response.body()?.string() ?: ""
                    val ok = response.isSuccessful
                    handler.post { if (ok) callback.onSuccess(Response(body)) else callback.onError(Response(body)) }
                }
            })
        }
    }
}
