/*
 * Runs a cloud game session from launch extras and reports its progress to a backend. onCreate
 * copies the intent extras into fields and chooses one of two GameCloudManager.startGame paths,
 * depending on whether a host was supplied. The listener callbacks then build parameter maps and
 * pass them to postRequest, which signs each map with signParams and sends it asynchronously with
 * OkHttp. Only the open-report reply comes back to the main thread through handler, where it
 * closes the activity. Logged-in sessions also subscribe to order status over a WebSocket that
 * closes the activity when the order turns invalid, and onDestroy releases both the game and the
 * socket.
 */
package com.quamedex.dfhwcloud.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.quamedex.dfhwcloud.bean.OrderData
import com.quamedex.dfhwcloud.databinding.ActivityStartPrepBinding
import com.quamedex.dfhwcloud.utils.Base64Utils
import com.quamedex.dfhwcloud.utils.CommonUtils
import com.quamedex.dfhwcloud.utils.LogUtils
import com.quamedex.dfhwcloud.utils.Md5Utils
import com.quamedex.dfhwcloud.ws.BaseWSResponse
import com.quamedex.dfhwcloud.ws.WSCallback
import com.quamedex.dfhwcloud.ws.WSManager
import com.quamedex.gamecloud.CloudMessageType
import com.quamedex.gamecloud.GameCloudListener
import com.quamedex.gamecloud.GameCloudManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class StartPrepActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStartPrepBinding

    private var hid: String? = null
    private var uncode: String? = null
    private var source: String? = null
    private var gamePack: String? = null
    private var isRelease: Boolean = true
    private var isNoLogin: Boolean = true
    /**
     * Starts as true and is replaced only in startGameWithRemote, from the "isforceVPN" extra,
     * which also defaults to true.
     */
    private var isForceVpn: Boolean = true//默认强制加速
    /**
     * Never reassigned in this class; it is passed unchanged to the remote startGame overload.
     */
    private var pendingFlag = true

    private var appChannel: String? = null

    private var appId: String? = null
    private var appVersionName: String? = null
    private var appVersionCode: Int = 0

    /**
     * Sent as queue_id in the open report, so an absent extra reaches the server as the text
     * "null".
     */
    private var queueId: String? = null//开通服务器  id

    /**
     * An empty value selects the plain startGame path in onCreate, and any other value selects
     * startGameWithRemote.
     */
    private var host: String = ""

    private var remotePort: String = ""
    private var password: String = ""


    private var openId: String? = null
    private var authToken: String? = null
    private var ptoken: String? = null
    private var pf: String? = null
    private var pfKey: String? = null
    private var qqNumber: String? = null

    private var baseUrl: String? = null
    private var wsUrl: String? = null
    private var userToken: String? = null
    private var loginType: Int = 0

    private var orderId: String? = null

    /**
     * 刷新订单状态
     */
    private fun subscribeOrderStatus() {
        // The map starts empty, so the socket receives only the fields signParams adds.
        val params = hashMapOf<String, String?>()
        // The status check is guarded by `response.data != null`. Status 0 or 2 ends the session,
        // status 1 keeps it running, and any other value falls through with no action. The
        // `uncode!!` argument throws before connecting if the "uncode" extra was absent.
        WSManager.getInstance().connect(object : WSCallback() {
            override fun onMessage(response: BaseWSResponse<OrderData>) {
                super.onMessage(response)
                if (response.data != null) {
                    when (response.data!!.order_status) {
                        0, 2 -> {
                            // The socket is disconnected before the toast so that later status
                            // pushes cannot repeat the toast and the delayed finish.
                            WSManager.getInstance().disconnect()
                            Toast.makeText(
                                this@StartPrepActivity, "亲，订单异常或者该订单到期了", Toast.LENGTH_SHORT
                            ).show()

                            // A handler on the main looper is used because the socket callback may
                            // not be on the UI thread, and the 1500 ms delay leaves the toast
                            // visible before the activity closes.
                            Handler(Looper.getMainLooper()).postDelayed({
                                finish()
                            }, 1500)
                        }

                        1 -> {}
                    }
                }
            }

            override fun onOpen() {
            }

            override fun onFailure(message: String?) {
            }

            override fun onClosed() {
            }
        }, uncode!!, this, wsUrl, signParams(params), appId)
    }

    private fun startHwCloudGame() {
        // This is the overload without host, port or VPN arguments, used when the "host" extra is
        // empty.
        GameCloudManager.startGame(this,
            openId,
            authToken,
            ptoken,
            pf,
            pfKey,
            qqNumber,
            isNoLogin,
            gamePack,
            isRelease,
            object : GameCloudListener {
                override fun onGameStartFailure(code: Int, message: String?) {
                    try {
                        LogUtils.d("hwcloud", "onGameStartFailure -- $code -- $message")
                        // Error code 100010 gets a fixed message; every other code shows the raw
                        // code and message.
                        if (code == 100010) {
                            Toast.makeText(
                                this@StartPrepActivity, "超时未完成，已取消开通。", Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@StartPrepActivity, "错误信息-- $code -- $message", Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Logged-in users (loginType 1) send the error to the quick-report
                        // endpoint. Everyone else sends a failed open report, which uses request
                        // type 1, so a 200 reply also goes through handler and closes the
                        // activity.
                        if (getLoginType(this@StartPrepActivity) == 1) callQuickReport(
                            this@StartPrepActivity, "错误信息-- $code -- $message"
                        )
                        else callServerCloudReportOpen(
                            this@StartPrepActivity, false, "错误信息-- $code -- $message"
                        )

                        try {
                            // A no-argument Handler binds to the Looper of the thread that runs
                            // this listener. If that thread has none, the constructor throws, and
                            // this inner catch swallows it, so the activity is not finished from
                            // here.
                            Handler().postDelayed({
                                finish()
                            }, 1500)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onGameCloudOpenSuccess() {
                    LogUtils.d("hwcloud", "onGameCloudOpenSuccess")
                    // Each open report uses request type 1. A 200 reply is therefore shown as a
                    // toast and finishes the activity 1.5 s later, whatever status was sent.
                    callServerCloudReportOpen(this@StartPrepActivity, true, "开通成功")
                }

                override fun onCloudMessage(type: CloudMessageType?, message: String?) {
                }

                override fun onGameStartSuccess(pkg: String?, deviceId: String?, phoneId: String?) {
                    LogUtils.d("hwcloud", "onGameStartSuccess--> $pkg --- $deviceId --- $phoneId")
                    try {
                        // The `!!` operators throw if the SDK passes a null pkg, phoneId or
                        // deviceId. The catch only logs this, so no cloud data is sent, but the
                        // order refresh below still runs.
                        callSetServerCloudData(
                            this@StartPrepActivity,
                            0,
                            pkg!!,
                            phoneId!!,
                            deviceId!!
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.d("hwcloud", "onGameStartSuccess--> err -> ${e.message}")
                    }

                    // Only loginType 1 sessions subscribe to order status, and only after the game
                    // has actually started.
                    if (getLoginType(this@StartPrepActivity) == 1) {
                        refreshOrder(this@StartPrepActivity)
                    }
                }

                override fun onGameExit() {
                    LogUtils.d("hwcloud", "onGameExit")
                    try {
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onTerminated() {
                    LogUtils.d("hwcloud", "onTerminated")
                    try {
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    private fun startGameWithRemote() {
        // Both `!!` operators throw if the "remotePort" or "password" extra is missing.
        // `remotePort.toInt()` below throws NumberFormatException for non-numeric text. Either
        // exception propagates to the try in onCreate, and no game is started.
        this.remotePort = intent.getStringExtra("remotePort")!!
        this.password = intent.getStringExtra("password")!!
        this.isForceVpn = intent.getBooleanExtra("isforceVPN", true)
        GameCloudManager.startGame(this,
            openId,
            authToken,
            ptoken,
            pf,
            pfKey,
            qqNumber,
            isNoLogin,
            gamePack,
            isRelease,
            isForceVpn,
            pendingFlag,
            host,
            remotePort.toInt(),
            password,
            object : GameCloudListener {
                override fun onGameStartFailure(code: Int, message: String?) {
                    try {
                        LogUtils.d("hwcloud", "onGameStartFailure -- $code -- $message")
                        if (code == 100010) {
                            Toast.makeText(
                                this@StartPrepActivity, "超时未完成，已取消开通。", Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                this@StartPrepActivity, "错误信息-- $code -- $message", Toast.LENGTH_SHORT
                            ).show()
                        }

                        // This mirrors the failure handling of startHwCloudGame: a quick report
                        // for loginType 1, otherwise a failed open report that closes the activity
                        // through handler.
                        if (getLoginType(this@StartPrepActivity) == 1) callQuickReport(
                            this@StartPrepActivity, "错误信息-- $code -- $message"
                        )
                        else callServerCloudReportOpen(
                            this@StartPrepActivity, false, "错误信息-- $code -- $message"
                        )

                        try {
                            Handler().postDelayed({
                                finish()
                            }, 1500)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onGameCloudOpenSuccess() {
                    LogUtils.d("hwcloud", "onGameCloudOpenSuccess")
                    callServerCloudReportOpen(this@StartPrepActivity, true, "开通成功")
                }

                override fun onCloudMessage(type: CloudMessageType?, message: String?) {
                    LogUtils.d("hwcloud", "$type" + " ---- " + " $message")
                    // Only VPN_SUCCESS counts as success. Every other message type, including
                    // null, is reported as status 0, and the message text is sent as the ip field
                    // (a null message becomes "null").
                    if (type == CloudMessageType.VPN_SUCCESS) {
                        callReportVpnLog(this@StartPrepActivity, 1, message.toString(), "获取成功")
                    } else {
                        callReportVpnLog(this@StartPrepActivity, 0, message.toString(), "加速失败")
                    }
                }

                override fun onGameStartSuccess(pkg: String?, deviceId: String?, phoneId: String?) {
                    LogUtils.d("hwcloud", "onGameStartSuccess--> $pkg --- $deviceId --- $phoneId")
                    try {
                        callSetServerCloudData(
                            this@StartPrepActivity,
                            0,
                            pkg!!,
                            phoneId!!,
                            deviceId!!
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.d("hwcloud", "onGameStartSuccess--> err -> ${e.message}")
                    }

                    // As in the plain path, order status is watched only for loginType 1, after
                    // the cloud data call has been attempted.
                    if (getLoginType(this@StartPrepActivity) == 1) {
                        refreshOrder(this@StartPrepActivity)
                    }
                }

                override fun onGameExit() {
                    LogUtils.d("hwcloud", "onGameExit")
                    try {
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onTerminated() {
                    LogUtils.d("hwcloud", "onTerminated")
                    try {
                        finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

    }

    private fun reportQuickError(content: String?) {
        val params = hashMapOf<String, String?>()
        // toString() on a null field produces the text "null", so missing extras are still sent as
        // non-empty values.
        params["did"] = orderId.toString()
        params["type"] = "1"
        params["source"] = source.toString()
        params["content"] = content.toString()
        // Request type 0 means the reply is logged and not forwarded to handler.
        postRequest(baseUrl + "Suck/quickReport", params, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStartPrepBinding.inflate(layoutInflater)
        setContentView(binding.root)
        try {
            hid = intent.getStringExtra("hid")
            uncode = intent.getStringExtra("uncode")
            gamePack = intent.getStringExtra("gamepack")
            orderId = intent.getStringExtra("orderId")
            baseUrl = intent.getStringExtra("base_url")
            wsUrl = intent.getStringExtra("ws_url")

            appId = intent.getStringExtra("app_id")
            appVersionName = intent.getStringExtra("app_version_name")
            appChannel = intent.getStringExtra("app_channel")
            appVersionCode = intent.getIntExtra("app_version_code", 0)

            loginType = intent.getIntExtra("isLogin", 0)
            userToken = intent.getStringExtra("user_token")

            authToken = intent.getStringExtra("atoken")
            ptoken = intent.getStringExtra("ptoken")
            openId = intent.getStringExtra("openid")
            pfKey = intent.getStringExtra("pfkey")
            pf = intent.getStringExtra("pf")
            qqNumber = intent.getStringExtra("qqnumber")
            source = intent.getStringExtra("source")
            isRelease = intent.getBooleanExtra("isRelease", true)

            // A loginType of 0 (the default when "isLogin" is absent) marks the session as
            // no-login for the SDK.
            isNoLogin = loginType == 0
            queueId = intent.getStringExtra("queue_id")
            // A missing "host" extra throws here. The outer catch swallows it, so the layout stays
            // on screen and no game or report starts.
            host = intent.getStringExtra("host")!!
            if (host.isEmpty()) {
//                正常华为云游戏
                startHwCloudGame()
            } else {
                startGameWithRemote()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Both calls are wrapped together, so if release throws, the WebSocket disconnect is
            // skipped.
            GameCloudManager.release()
            WSManager.getInstance().disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 签名
     */
    private fun signParams(params: HashMap<String, String?>): HashMap<String, String?> {
        // The map is changed in place and also returned, so callers' maps gain these keys. A null
        // userToken is sent as "null".
        params["auth_token"] = userToken.toString()
        params["auth_version"] = "101"
        params["secure_version"] = "101"

        // A caller-supplied timestamp is kept; otherwise the current time in whole seconds is
        // used, e.g. 12345678 ms gives "12345".
        if (!params.containsKey("timestamp")) {
            params["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        }

        // A fresh 9-character nonce is generated on every call, so signing the same map twice
        // gives a new nonce each time.
        val signatureNonce = CommonUtils.getRandomString(9)
        params["signature_nonce"] = signatureNonce
        params["app_id"] = appId.toString()
        params["app_version_name"] = appVersionName.toString()
        params["app_version_code"] = appVersionCode.toString()
        // The channel is a fixed literal, not the app_channel extra.
        params["app_channel"] = "zhw"

        // The signature is computed last, after every other key is set, so all of them are in the
        // map given to getSignature. A key added after this line would be left out of that input.
        params["signature"] = CommonUtils.getSignature(this@StartPrepActivity, params)
        return params
    }

    /**
     * 服务器端 开通云服通知
     */
    private fun serverCloudReportOpen(success: Boolean, remark: String?) {
        val params = hashMapOf<String, String?>()
        params["queue_id"] = queueId.toString()
        // On success the remark is forced to a fixed text, and the caller's remark is used only
        // when status is "0".
        if (success) {
            params["status"] = "1"
            params["remark"] = "开通成功"
        } else {
            params["status"] = "0"
            params["remark"] = remark.toString()
        }
        params["token"] = userToken.toString()
        params["source"] = source.toString()
        params["quick_version"] = "11"
        LogUtils.d("hwcloud", "serverCloudReportOpen--> 开始请求")
        // Request type 1 is what makes RequestCallback hand the reply to handler.
        postRequest(baseUrl + "quick/serverCloudReportOpen", params, 1)
    }

    private fun setServerCloudData(type: Int, pkg: String?, phoneId: String?, deviceId: String?) {
        val params = hashMapOf<String, String?>()
        // Logged-in sessions identify the record by order_id and others by hid; exactly one of the
        // two is sent.
        if (loginType == 1) {
            params["order_id"] = orderId.toString()
        } else {
            params["hid"] = hid.toString()
        }
        try {
            // The JSON holds oid, phoneId, deviceId and pkg, and its UTF-8 text is Base64 encoded
            // into cloud_data. If encoding throws, cloud_data is omitted and the request is still
            // sent.
            val paramsJsonObject = JSONObject().apply {
                put("oid", orderId)
                put("phoneId", phoneId)
                put("deviceId", deviceId)
                put("pkg", pkg)
            }

            params["cloud_data"] =
                Base64Utils.encode(paramsJsonObject.toString().toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        params["quick_version"] = "11"
        params["source"] = source.toString()

        // Without a user token the request is authorised by uncode, a timestamp and an MD5 of
        // "quicksetServerCloudData" + time + uncode. A missing "uncode" extra throws at the `!!`
        // below. With a token, only the token is added.
        if (TextUtils.isEmpty(userToken)) {
            val uncode = intent.getStringExtra("uncode")
            val time = CommonUtils.getTimestamp()
            params["uncode"] = uncode!!
            params["time"] = time
            params["api_token"] =
                Md5Utils.MD5("quicksetServerCloudData" + time + uncode)
        } else {
            params["token"] = userToken.toString()
        }
        LogUtils.d("hwcloud", "onGameStartSuccess--> 开始请求")
        postRequest(baseUrl + "quick/setServerCloudData", params, 0)
    }

    /**
     * 快代理 -- VPN结果通知接口
     */
    private fun reportVpnLog(status: Int, ip: String?, remark: String?) {
        val params = hashMapOf<String, String?>()
        params["status"] = status.toString()
        params["ip"] = ip
        params["remark"] = remark
        params["quick_version"] = "11"

        // The same token-or-MD5 scheme as setServerCloudData, with "quickreportVpnLog" as the
        // prefix. order_id is sent only in the token branch.
        if (TextUtils.isEmpty(userToken)) {
            val uncode = intent.getStringExtra("uncode")
            val time = CommonUtils.getTimestamp()
            params["uncode"] = uncode!!
            params["time"] = time
            params["api_token"] =
                Md5Utils.MD5("quickreportVpnLog" + time + uncode)
        } else {
            params["token"] = userToken.toString()
            params["order_id"] = orderId.toString()
        }
        LogUtils.d("hwcloud", "reportVpnLog--> 开始请求")
        postRequest(baseUrl + "quick/reportVpnLog", params, 0)
    }

    /**
     * Callers pass this@StartPrepActivity, so these helpers act on the current instance.
     */
    fun refreshOrder(activity: StartPrepActivity) {
        activity.subscribeOrderStatus()
    }

    fun getLoginType(activity: StartPrepActivity): Int {
        return activity.loginType
    }

    /**
     * 快速反馈
     */
    fun callQuickReport(activity: StartPrepActivity, content: String?) {
        // A null content becomes the text "null" before it reaches reportQuickError.
        activity.reportQuickError(content.toString())
    }

    fun callServerCloudReportOpen(activity: StartPrepActivity, success: Boolean, remark: String?) {
        // As with the other wrappers, null arguments are converted to "null" strings before the
        // private method runs.
        activity.serverCloudReportOpen(success, remark.toString())
    }

    fun callReportVpnLog(activity: StartPrepActivity, status: Int, ip: String?, remark: String?) {
        activity.reportVpnLog(status, ip.toString(), remark.toString())
    }

    fun callSetServerCloudData(
        activity: StartPrepActivity, type: Int, pkg: String?, phoneId: String?, deviceId: String?
    ) {
        // The type argument is passed through, but setServerCloudData adds no parameter from it.
        activity.setServerCloudData(type, pkg.toString(), phoneId.toString(), deviceId.toString())
    }

    /**
     * Assigned in the init block below and bound to the main looper, so replies from OkHttp's
     * worker thread can show toasts and finish the activity on the UI thread.
     */
    var handler: Handler

    init {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // Only what == 200 is handled, and RequestCallback sends that only for request
                // type 1. A body that is not a JSON object throws JSONException; it is caught, so
                // no toast appears and the activity is not finished.
                if (msg.what == 200) {
                    try {
                        val jsonObject = JSONObject(msg.obj as String)
                        Toast.makeText(
                            this@StartPrepActivity, jsonObject.optString("message"),
                            Toast.LENGTH_SHORT
                        ).show()
                        // This Handler is created on the main thread, so the delayed release and
                        // finish run there 1.5 s after the server message is shown.
                        Handler().postDelayed({
                            GameCloudManager.release()
                            finish()
                        }, 1500)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * request
     */
    private fun postRequest(
        url: String, paramsMap: HashMap<String, String?>, requestType: Int
    ) {

        // A new client is built for every request, and the call runs asynchronously through
        // enqueue.
        val okHttpClient = OkHttpClient()
        // Signing happens here, so every endpoint gets the auth, version, nonce and signature
        // fields. subscribeOrderStatus signs its own map separately.
        val signedParams = signParams(paramsMap)
        val formBuilder = FormBody.Builder()
        for (key in signedParams.keys) {
            // Null values are sent as the text "null", because toString() is used instead of
            // skipping the key.
            formBuilder.add(key, signedParams[key].toString())
            LogUtils.d("requestUrl", "params-- key-> $key")
        }

        val request: Request =
            Request.Builder().url(url).post(formBuilder.build()).build()
        LogUtils.d("requestUrl", "$request--")
        val newCall = okHttpClient.newCall(request)
        newCall.enqueue(RequestCallback(requestType, this@StartPrepActivity))
    }

    class RequestCallback(
        private val requestType: Int, private val activity: StartPrepActivity
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(call: Call, response: Response) {
            LogUtils.d("httpRequestResponse==", "$response")

            // The body is read before the status check, so it is consumed for every response. A
            // missing body throws at the `!!`.
            val bodyStr = String(response.body()!!.bytes(), Charsets.UTF_8)
            if (response.code() == 200) {
                LogUtils.d("httpRequestResponse==", "body -> $bodyStr")
                // Bodies for request type 0 and non-200 responses are only logged, with no change
                // to the UI.
                if (requestType == 1) {
                    val message = Message.obtain()
                    message.what = 200
                    message.obj = bodyStr
                    activity.handler.sendMessage(message)
                }
            }
        }
    }
}
