// Replacement for the backend that the screens call (a server that can't be had here), on this
// machine. Orders live in a small JSON data file. Every HTTP request must carry a right api_token
// (MD5 of the path without its slash, time and uncode) or signature (MD5 of every other field,
// sorted by name, written name=value and joined with &); a wrong one gets status 0 and a message.
// The WebSocket at /ws?uncode=CODE sends order_status 1 while the order's end time is ahead and 2
// once it has passed (0 for an unknown order). Start: mvn -q compile exec:java (see README).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.quamedex.dfhwcloud.utils.Md5Utils
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ServerSocketFactory

class BackendServer(private val ordersFile: File, private val watchSeconds: Long = 5) {

    class Order(
        val code: String = "", val order_id: String = "", val queue_id: String = "",
        val vpn_type: String = "", val url: String = "", val port: String = "", val pwd: String = "",
        val acl_url: String = "", val alluse: Int = 0, val end_time: Long = 0,
    )

    private val gson = Gson()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    private val caller = ThreadLocal<String>()
    private val server = MockWebServer()

    /** Each request that passed the check, as its path and its form (or query), in order. */
    val received = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    fun start(port: Int): String {
        server.setServerSocketFactory(CallerSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    private fun order(code: String?) =
        gson.fromJson(ordersFile.readText(), Array<Order>::class.java).firstOrNull { it.code == code }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = HttpUrl.parse(request.requestLine.split(" ")[1]) ?: request.requestUrl
        val path = url.encodedPath().trimStart('/')
        if (path == "realip") return MockResponse().setBody(caller.get() ?: "")
        if (path == "ws") {
            received += path to url.queryParameterNames().associateWith { url.queryParameter(it) ?: "" }
            return watch(url.queryParameter("uncode"))
        }
        val form = request.body.readUtf8().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        println("backend <- $path $form")
        refusal(path, form)?.let { println("backend refused $path: $it"); return reply(0, it) }
        received += path to form
        return when (path) {
            "quick/openVpnOrder" -> order(form["uncode"])?.let { reply(1, "ok", gson.toJsonTree(it).asJsonObject) }
                ?: reply(0, "订单不存在")
            "quick/reportVpnLog" -> if (form["status"] == "1") reply(1, "上报成功") else reply(0, "加速失败")
            "quick/reportVpnExtLog", "quick/serverCloudReportOpen", "quick/setServerCloudData", "Suck/quickReport" ->
                reply(1, "上报成功")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun refusal(path: String, form: Map<String, String>): String? {
        val signature = form["signature"]
        val apiToken = form["api_token"]
        if (signature == null && apiToken == null) return "缺少签名"
        if (signature != null && signature != Md5Utils.MD5(
                form.filterKeys { it != "signature" }.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" })
        ) return "签名错误"
        if (apiToken != null && apiToken != Md5Utils.MD5(path.replace("/", "") + form["time"] + form["uncode"])) {
            return "api_token 错误"
        }
        return null
    }

    private fun reply(status: Int, message: String, data: JsonObject? = null) = MockResponse().setBody(
        JsonObject().apply {
            addProperty("status", status)
            addProperty("message", message)
            data?.let { add("data", it) }
        }.toString()
    )

    private fun watch(code: String?) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            timer.execute(object : Runnable {
                override fun run() {
                    val order = order(code)
                    val status = when {
                        order == null -> 0
                        order.end_time > System.currentTimeMillis() / 1000 -> 1
                        else -> 2
                    }
                    println("backend -> ws $code order_status $status")
                    if (!webSocket.send("{\"data\":{\"order_status\":$status}}")) return
                    if (status == 1) timer.schedule(this, watchSeconds, TimeUnit.SECONDS)
                    else webSocket.close(1000, null)
                }
            })
        }
    })

    /** Each connection's thread learns its caller's address when it first reads the socket. */
    private inner class CallerSocketFactory : ServerSocketFactory() {
        override fun createServerSocket() = object : ServerSocket() {
            override fun accept(): Socket = object : Socket() {
                override fun getInputStream(): InputStream {
                    caller.set(inetAddress.hostAddress)
                    return super.getInputStream()
                }
            }.also { implAccept(it) }
        }

        override fun createServerSocket(port: Int) = createServerSocket().apply { bind(InetSocketAddress(port)) }

        // Drops the backlog and binds with the default backlog, unlike the ServerSocketFactory
        // contract, which asks for the given backlog on the port.
        override fun createServerSocket(port: Int, backlog: Int) = createServerSocket(port)

        // Drops both the backlog and the address, so the socket binds to every local interface on
        // the port with the default backlog. The ServerSocketFactory contract instead binds only
        // the given local address with the given backlog, falling back to all interfaces only when
        // that address is null.
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = createServerSocket(port)
    }
}

fun main(args: Array<String>) {
    val url = BackendServer(File(args.getOrElse(1) { "stubs/backend/orders.json" }))
        .start(args.getOrElse(0) { "8620" }.toInt())
    println("backend replacement at $url")
    Thread.currentThread().join()
}
