/*
 * Keeps at most one OkHttp WebSocket per manager and turns its events into WSCallback calls on the
 * main thread. connect adds the order fields to the query and then goes through open. open first
 * closes any earlier socket, then builds the URL and starts a listener. Each text message is
 * parsed as BaseWSResponse<OrderData> on the OkHttp thread, and only the callback is posted to the
 * main looper. disconnect ends the socket with a normal close and forgets it.
 */
package com.quamedex.dfhwcloud.ws

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quamedex.dfhwcloud.bean.OrderData
import com.quamedex.dfhwcloud.utils.LogUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 订单状态长连接：每条消息按 BaseWSResponse<OrderData> 解析后在主线程交给回调
 */
class WSManager {

    companion object {
        private val INSTANCE by lazy { WSManager() }

        @JvmStatic
        fun getInstance(): WSManager = INSTANCE
    }

    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    fun connect(
        callback: WSCallback, uncode: String, context: Context, wsUrl: String?,
        params: Map<String, String?>, appId: String?
    ) {
        // Entries on the right of + win, so uncode and app_id replace any same-named keys in
        // params. A null wsUrl throws here.
        open(callback, wsUrl!!, params + mapOf("uncode" to uncode, "app_id" to appId))
    }

    /**
     * 打开 wsUrl，query 中的字段作为查询参数
     */
    fun open(callback: WSCallback, wsUrl: String, query: Map<String, String?>) {
        disconnect()
        // Going through a Request yields an HttpUrl, which also accepts ws and wss addresses, so
        // query parameters can be added to it.
        val url = Request.Builder().url(wsUrl).build().url().newBuilder()
        query.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val handler = Handler(Looper.getMainLooper())
        // The TypeToken keeps the generic argument, so data is read as OrderData rather than as a
        // generic map.
        val type = object : TypeToken<BaseWSResponse<OrderData>>() {}.type
        webSocket = client.newWebSocket(Request.Builder().url(url.build()).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                handler.post { callback.onOpen() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                LogUtils.d("WSManager", "onMessage--> $text")
                try {
                    val response: BaseWSResponse<OrderData> = Gson().fromJson(text, type)
                    handler.post { callback.onMessage(response) }
                } catch (e: Exception) {
                    handler.post { callback.onFailure(e.message) }
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post { callback.onClosed() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post { callback.onFailure(t.message) }
            }
        })
    }

    fun disconnect() {
        // Code 1000 is a normal closure. The old listener still holds its callback, so that
        // callback can still get onClosed after a new socket has opened.
        webSocket?.close(1000, null)
        webSocket = null
    }
}
