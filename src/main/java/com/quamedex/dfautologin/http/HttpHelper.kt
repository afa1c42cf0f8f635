/*
 * Sends a form-encoded request on OkHttp's own threads and passes the status, body and headers to
 * the caller's Callback on the main thread. One client and one main-looper handler serve every
 * call. Each request builds its own form from params, calling toString on each value.
 */
package com.quamedex.dfautologin.http

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * 表单请求：在后台线程发送，结果在主线程回调
 */
object HttpHelper {

    interface Callback {
        fun OnCall(code: Int, response: String, header: Map<String, List<String>>)
    }

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())

    fun request(
        url: String, method: String, params: Map<String, Any>, headers: Map<String, String>?, callback: Callback
    ) {
        val form = FormBody.Builder()
        params.forEach { (key, value) -> form.add(key, value.toString()) }
        val builder = Request.Builder().url(url).method(method, form.build())
        headers?.forEach { (key, value) -> builder.header(key, value) }
        client.newCall(builder.build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport failure reports code -1 with an empty body and no headers, so
                // callers can tell it apart from any HTTP status.
                handler.post { callback.OnCall(-1, "", emptyMap()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the OkHttp thread, because string() blocks. A missing
                // body becomes an empty string.
                val body = response.body()?.string() ?: ""
                val header = response.headers().toMultimap()
                handler.post { callback.OnCall(response.code(), body, header) }
            }
        })
    }
}
