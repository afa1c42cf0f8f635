/*
 * Sets up a VPN tunnel for one rental order, then hands off to a follow-up screen. On creation it
 * reads the order and game details from the launching intent, binds to the Shadowsocks service and
 * posts the order to the server, whose reply supplies host, port, password, rule URL and routing
 * mode. For "huawei" or "haima" quick types it goes straight to the next activity; otherwise it
 * writes those values into the active Shadowsocks profile and requests VPN permission, and the
 * permission result, a public IP lookup and a status report then decide whether to continue, retry
 * or finish. A WebSocket order watcher can later stop the service and end the app's processes once
 * the order reaches status 0 or 2. The fields are shared by these asynchronous callbacks, and each
 * next step is posted with a fixed delay on the calling thread's looper.
 */
package com.rentedex.autologin

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.quamedex.dfautologin.http.HttpHelper
import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.Acl
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.StartService
import com.google.gson.Gson
import com.lzy.okgo.model.Response
import com.shenma.merchantassist.utils.MD5
import com.shenma.merchantassist.utils.SignUtils
import com.quamedex.dfhwcloud.ui.StartPrepActivity
import com.quamedex.floamenu.util.ShellUtils
import com.rentedex.autologin.assist.LoginAutoAssistActivity
import com.rentedex.autologin.bean.BaseWSResponse
import com.rentedex.autologin.bean.OrderBean
import com.rentedex.autologin.bean.QuickInfoBean
import com.rentedex.autologin.bean.VpnWsEvent
import com.rentedex.autologin.utils.LogUtil
import com.rentedex.autologin.ws.OrderData
import com.rentedex.autologin.ws.WsListener
import com.rentedex.autologin.ws.WsManager
import net.http.client.HttpClient
import net.http.client.callback.TextCallback
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class VpnActivity : AppCompatActivity(), ShadowsocksConnection.Callback {

    /*order数据*/
    private var order: OrderBean? = null
    /**
     * Game package read from the intent; it heads the per-app proxy list and the forwarded
     * proxyinfo app list.
     */
    private var gamePackageName = ""
    private var gameName = ""
    private var quickInfo: QuickInfoBean? = null
    /**
     * Name of the first quick_type entry; stays empty if parsing fails, which selects the local
     * VPN path.
     */
    private var quickType = ""
    /**
     * Raw quick info JSON, forwarded unchanged to the next activity.
     */
    private var quickInfoJson: String? = null
    private var helperInfo: String? = null
    private var hid: String? = null

    /*vpn参数*/
    private var host = ""
    /**
     * Port kept as text; toInt() converts it when the profile or the test socket is built, and
     * non-numeric text throws there.
     */
    private var remotePort = ""
    private var password = ""
    /**
     * ACL rule address from the server; an empty value makes the socks path use an inline rule set
     * instead.
     */
    private var ruleUrl = ""
    /**
     * "south" selects the socks profile and a direct status report; any other value goes through
     * the public IP check first.
     */
    private var vpnType = ""

    /*分流列表 高级配置*/
    private var proxyMode = 0

    /**
     * Public IP returned by fetchPublicIp; it stays empty until that succeeds, and every rustLog
     * report carries it.
     */
    private var publicIp = ""

    /*shadowsocksConnection*/
    private val shadowsocksConnection = ShadowsocksConnection(true)
    /**
     * Last known service state; startVpnConnection stops the service first only when this is
     * Connected.
     */
    private var serviceState = BaseService.State.Idle
    private var loginStatus = 0
    /**
     * Intent value; 1 routes to LoginAutoAssistActivity and suppresses order watching.
     */
    private var autoApplyStatus = 0
    /**
     * Counts failed public IP lookups: errors one and two trigger a reconnect, and the third
     * reports failure instead.
     */
    private var retryCount = 0
    /**
     * Set when the service reports Replace, so that the next Stopped state relaunches the
     * permission flow after 1 s instead of leaving the tunnel down.
     */
    private var stateReplacing = false
    
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var detailText: TextView

    /**
     * Registered as a field because result launchers must exist before the activity starts; the
     * Boolean result is true when the permission or start flow failed.
     */
    private val vpnLauncher = registerForActivityResult(StartService()) { onVpnPermissionResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn13)
        // Paired with the unregister in onDestroy; onVpnWsEvent is this class's subscriber.
        EventBus.getDefault().register(this)
        initData()
        // Runs after initData has already bound the service and sent the order request; profile
        // writes only happen later, from the server reply.
        initShadowsocks()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds from the service; the tunnel itself is not stopped here.
        shadowsocksConnection.disconnect(this)
        EventBus.getDefault().unregister(this)
    }

    private fun initData() {
        hid = intent.getStringExtra("hid")
        // Concatenating with an empty string turns a missing extra into non-null text.
        quickInfoJson = intent.getStringExtra("quick_info") + ""
        helperInfo = intent.getStringExtra("helper_info") + ""
        // The !! throws if the intent carries no extras bundle.
        order = intent.extras!!.get("order") as OrderBean?
        gamePackageName = intent.extras!!.get("gamepagename") as String
        gameName = intent.extras!!.get("gamename") as String
        autoApplyStatus = intent.getIntExtra("auto_apply_status", 0)
        // If quickInfo comes back null, the !! below throws inside the try, which leaves quickType
        // empty.
        quickInfo = Gson().fromJson(quickInfoJson, QuickInfoBean::class.java)
        try {
            quickType = quickInfo!!.quick_type[0].name
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Resets the recorded state before binding; onServiceConnected later replaces it with the
        // service's real state.
        updateState(BaseService.State.Idle, null)
        shadowsocksConnection.connect(this, this)
        // The rest of the flow is driven by this request's reply.
        initOrderSubmit()
    }

    /**
     * 订单提交
     */
    private fun initOrderSubmit() {
        val timestamp = SignUtils.getTimestamp()
        val map = HashMap<String, Any>()
        map["order_id"] = order!!.orderid
        map["quick_version"] = 14
        map["uncode"] = order!!.code
        map["time"] = timestamp
        // Request signature: MD5 of a fixed action prefix, the timestamp and the order code; the
        // same timestamp is sent as "time" so the server can recompute it.
        map["api_token"] = MD5.MD5("quickopenVpnOrder" + timestamp + order!!.code)
        HttpHelper.request(ApiConstants.POST_OPEN_VPNORDER, "POST", map, null, object : HttpHelper.Callback {
            override fun OnCall(code: Int, response: String, header: Map<String, List<String>>) {
                try {
                    val json = JSONObject(response)
                    val status = json.optInt("status")
                    val message = json.optString("message")
                    // Only status 1 carries the VPN parameters in "data".
                    if (status == 1) {
                        val dataJs = json.optJSONObject("data")
                        vpnType = dataJs.optString("vpn_type")
                        host = dataJs.optString("url")
                        remotePort = dataJs.optString("port")
                        password = dataJs.optString("pwd")
                        ruleUrl = dataJs.optString("acl_url")
                        proxyMode = dataJs.optInt("alluse")
                        // An empty url is replaced with a fixed host only when vpn_type is
                        // "north".
                        if (host.isEmpty()) {
                            if (vpnType == "north") {
                                host = "world.speed.vpn-node.example"
                            }
                        }
                        // These quick types skip the local tunnel: the server details travel to
                        // the next activity in proxyinfo after 2.5 s.
                        if ("huawei" == quickType || "haima" == quickType) {
                            Handler(Looper.myLooper()!!).postDelayed({
                                startTargetActivity()
                            }, 2500)
                            if ("huawei" == quickType || "haima" == quickType || autoApplyStatus == 1) {
                                //不监听订单状态
                            } else {
                                Handler(Looper.myLooper()!!).postDelayed({
                                    watchOrderStatus()
                                }, 10000)
                            }
                        } else {
                            // All other types build the local tunnel after 1.5 s, which leads to
                            // the permission request.
                            Handler(Looper.myLooper()!!).postDelayed({
                                startVpnConnection(host, remotePort, password, ruleUrl)
                            }, 1500)
                        }
                    } else {
                        // A non-success reply still proceeds to the next activity when loginStatus
                        // is 2.
                        if (loginStatus == 2) {
                            Handler(Looper.myLooper()!!).postDelayed({
                                startTargetActivity()
                            }, 2500)
                            if ("huawei" == quickType || "haima" == quickType || autoApplyStatus == 1) {
                                //不监听订单状态
                            } else {
                                Handler(Looper.myLooper()!!).postDelayed({
                                    watchOrderStatus()
                                }, 10000)
                            }
                        } else {
                            // Otherwise the server message is shown, and after 1.5 s the service
                            // is stopped, the socket closed and the screen finished.
                            Toast.makeText(this@VpnActivity, message, Toast.LENGTH_SHORT).show()
                            Handler(Looper.myLooper()!!).postDelayed({
                                try {
                                    Core.stopService()
                                    WsManager.getInstance().close()
                                    finish()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }, 1500)

                        }
                    }
                } catch (e: Exception) {
                    // Any parse error is only logged, so the screen stays open with no further
                    // step scheduled.
                    e.printStackTrace()
                }
            }
        })
    }

    private fun watchOrderStatus() {
        // Uses the shared WsManager instance, subscribed with the order code.
        val client = WsManager.getInstance()
        client.connect(object : WsListener() {
            @SuppressLint("PrintStackTraceCall")
            override fun onOrderMessage(baseWSResponse: BaseWSResponse<OrderData>) {
                super.onOrderMessage(baseWSResponse)
                val d = baseWSResponse.data
                if (d != null) {
                    Log.e("wsOrderPrco", "----" + d.order_status)
                    // Status 2 or 0 ends the session: stop the tunnel, close the socket and
                    // unbind, then end the processes.
                    if (d.order_status == 2 || d.order_status == 0) {
                        try {
                            Core.stopService()
                            WsManager.getInstance().close()
                            shadowsocksConnection.disconnect(this@VpnActivity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            // Kept in its own try, so that a failure during teardown does not
                            // prevent the kill.
                            killOtherProcesses(this@VpnActivity)
                        } catch (e: Exception) {

                        }
                    }
                }
            }

            override fun onError(msg: String) {

            }

            override fun onOpen() {

            }

            override fun onClosed() {

            }

        }, order!!.code)
    }

    /**
     * Reuses this activity's own intent, so every original extra is passed on along with the ones
     * added here.
     */
    private fun startTargetActivity() {
        if (autoApplyStatus == 1) {
            intent.setClass(this, LoginAutoAssistActivity::class.java)
        } else {
            intent.setClass(this, StartPrepActivity::class.java)
        }
        intent.putExtra("order", order)
        intent.putExtra("gamepagename", gamePackageName)
        intent.putExtra("gamename", gameName)
        intent.putExtra("quick_info", quickInfoJson)
        intent.putExtra("helper_info", helperInfo)
        intent.putExtra("hid", hid)
        intent.putExtra("host", host)
        intent.putExtra("remotePort", remotePort)
        intent.putExtra("password", password)
        // Reads from the same intent it writes to, so an absent flag becomes an explicit false.
        intent.putExtra("isforceVPN", intent.getBooleanExtra("isforceVPN", false))
        try {
            val json = JSONObject()
            json.put("host", host)
            json.put("port", remotePort)
            json.put("pwd", password)
            // Newline-separated app list: the game package followed by two fixed packages.
            json.put("appPkg", "${gamePackageName}\ncom.tencent.mobileqq\ncom.tencent.mm")
            json.put("ruleurl", ruleUrl)
            intent.putExtra("proxyinfo", json.toString())
            intent.putExtra("proxy", 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        startActivity(intent)
    }


    /**
     * Global DataStore init plus ensureNotEmpty guarantee that getActiveProfiles()[0] has an entry
     * when a profile is applied later.
     */
    @SuppressLint("PrintStackTraceCall")
    private fun initShadowsocks() {
        DataStore.initGlobal()
        try {
            ProfileManager.ensureNotEmpty()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


    override fun onServiceConnected(service: IShadowsocksService) {
        try {
            // The service reports its state as an int, which is mapped to the enum by ordinal.
            serviceState = BaseService.State.values()[service.state]
            updateState(serviceState, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun onServiceDisconnected() {
        updateState(BaseService.State.Idle, null)
    }

    override fun onBinderDied() = super.onBinderDied()

    override fun onStart() {
        super.onStart()
        // Requests traffic updates every 500 ms while visible; onStop sets 0 to stop them.
        shadowsocksConnection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        super.onStop()
        shadowsocksConnection.setBandwidthTimeout(0)
    }

    /**
     * Every native log line starts a new reporting thread and carries the current publicIp, which
     * may still be empty.
     */
    override fun rustLog(log: String) {
        super.rustLog(log)
        LogUtil.log("Vpn", "rustLog---$log")
        reportVpnExtLog(1, log, publicIp)
    }

    /**
     * The Replace-then-Stopped sequence restarts the tunnel by re-requesting permission.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        if (state == BaseService.State.Replace) {
            stateReplacing = true
        } else if (state == BaseService.State.Stopped && stateReplacing) {
            stateReplacing = false
            Handler(Looper.myLooper()!!).postDelayed({
                launchVpnPermission()
            }, 1000)
        }
        updateState(state, msg)
    }

    /**
     * Only records the state; nothing on screen changes.
     */
    private fun updateState(state: BaseService.State, msg: String?) {
        serviceState = state
    }

    /**
     * Any posted event, null included, reopens the order watcher after 3 s.
     */
    @Subscribe
    fun onVpnWsEvent(event: VpnWsEvent?) {
        Handler(Looper.myLooper()!!).postDelayed({
            watchOrderStatus()
        }, 3000)
    }

    private fun launchVpnPermission() {
        vpnLauncher.launch(null)
    }

    private fun fetchPublicIpDelayed() {
        Handler(Looper.myLooper()!!).postDelayed({
            fetchPublicIp()
        }, 3000)
    }

    private fun fetchPublicIp() {
        // The response body itself is taken as the public IP; the tag ties the request to this
        // activity.
        HttpClient.get("http://speed.vpn-node.example/realip")
            .tag(this)
            .execute(object : TextCallback() {
                override fun onSuccess(response: Response<String>?) {
                    Log.e("TEST", "----" + response!!.body())
                    publicIp = response.body()
                    // On success, both the status report and the ping report are sent with the IP.
                    reportVpnStatus(1, "获取成功", response.body())
                    reportPingResult(1, "获取成功", response.body())
                }

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    retryCount++
                    if (retryCount < 3) {
                        Handler(Looper.myLooper()!!).postDelayed({
                            startVpnConnection(host, remotePort, password, ruleUrl)
                        }, 1500)
                    } else {
                        reportVpnStatus(0, "error", "")
                    }
                }
            })
    }

    /**
     * failed is the Boolean from the StartService contract.
     */
    private fun onVpnPermissionResult(failed: Boolean) {
        if (failed) {
            Toast.makeText(this, "请同意打开vpn链接", Toast.LENGTH_SHORT).show()
            // Only "south" reports the refusal; all types finish after 1.5 s.
            if (vpnType == "south") {
                reportVpnStatus(0, "开启失败", "")
            }
            Handler(Looper.myLooper()!!).postDelayed({
                finishActivitySafely()
            }, 1500)
        } else {
            // "south" reports success right away; other types first look up the public IP after 3
            // s, and that success triggers the report.
            if (vpnType == "south") {
                reportVpnStatus(1, "开启成功", "")
            } else {
                fetchPublicIpDelayed()
            }
        }
    }

    /**
     * Rebuilds the profile from the given values and requests permission again; it also serves as
     * the retry path.
     */
    private fun startVpnConnection(host: String, remotePort: String, password: String, ruleurl: String) {
        try {
            if (serviceState == BaseService.State.Connected) {
                Core.stopService()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Newline-separated per-app list; the socks path receives it but never applies it.
        val proxyPackages = "$gamePackageName\ncom.tgp.autologin\ncom.tencent.mobileqq"
        if (vpnType == "south") {
            applySocksProfile(host, remotePort.toInt(), password, proxyPackages, ruleurl)
        } else {
            applyProxyProfile(host, remotePort.toInt(), password, proxyPackages, ruleurl)
        }

        // Permission is requested after the profile is saved, so the service starts with the new
        // settings.
        launchVpnPermission()
    }

    private fun applySocksProfile(
        remoteHost: String,
        remotePort: Int,
        psw: String,
        proxyPackages: String,
        ruleurl: String
    ) {
        // Without a rule URL, an inline custom rule set is written; otherwise the URL is set and
        // the inline content is left as it was.
        if (ruleurl.isEmpty()) {
            Core.CUSTOM_RULES_USER_CONTENT = "[bypass_all]\n[proxy_list]\n^(.*)"
        } else {
            Core.CUSTOM_RULES_USER_URL = ruleurl
        }
        // Edits the first active profile in place; all per-order settings overwrite it.
        val profile = ProfileManager.getActiveProfiles()!![0]
        profile.host = remoteHost
        profile.remotePort = remotePort
        profile.password = psw
        profile.method = "aes-256-cfb"
        // proxyApps false sends every app through the tunnel regardless of the package list.
        profile.proxyApps = false
        ProfileManager.updateProfile(profile)
        Acl.getFile("custom-rules", this)
    }

    private fun applyProxyProfile(
        remoteHost: String,
        remotePort: Int,
        psw: String,
        proxyPackages: String,
        ruleurl: String
    ) {
        // Set unconditionally, so an empty ruleUrl is written as well.
        Core.CUSTOM_RULES_USER_URL = ruleurl
        val profile = ProfileManager.getActiveProfiles()!![0]
        profile.host = remoteHost
        profile.remotePort = remotePort
        profile.password = psw
        profile.method = "aes-256-gcm"
        // alluse 1 routes all apps; any other value, including the default 0, limits the tunnel to
        // proxyPackages.
        when (proxyMode) {
            1 -> {
                profile.proxyApps = false
            }
            else -> {
                profile.proxyApps = true
                profile.individual = proxyPackages
            }
        }
        ProfileManager.updateProfile(profile)
    }

    /**
     * Exceptions from finish are swallowed.
     */
    private fun finishActivitySafely() {
        try {
            finish()
        } catch (e: Exception) {
        }
    }

    /**
     * runningAppProcesses lists this app's processes on current Android versions, and killProcess
     * only affects same-uid processes; the app then kills itself and exits the VM.
     */
    private fun killOtherProcesses(context: Context) {
        val am =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in am.runningAppProcesses) {
            if (info.pid != Process.myPid()) {
                Process.killProcess(info.pid)
            }
        }
        Process.killProcess(Process.myPid())
        System.exit(0)
    }

    //VPN异常上报 status 0代表失败 1代表成功 remark 备注 ip 上报的vpn公网ip
    private fun reportVpnExtLog(status: Int, remark: String, ip: String) {
        Thread {
            try {
                val timestamp = SignUtils.getTimestamp()
                val map = HashMap<String, Any>()
                map["uncode"] = order!!.code
                map["status"] = status
                map["ip"] = ip
                map["remark"] = remark
                map["time"] = timestamp
                map["quick_version"] = 14
                map["api_token"] = MD5.MD5("quickreportVpnExtLog" + timestamp + order!!.code)
                map["type"] = 2
                HttpHelper.request(ApiConstants.POST_VPN_CONTENTREPORT, "POST", map, null, object : HttpHelper.Callback {
                    override fun OnCall(code: Int, response: String, header: Map<String, List<String>>) {
                        try {
                            val json = JSONObject(response)
                            LogUtil.log("Vpn", "reportLog---$json")
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            LogUtil.log("Vpn", "reportLog---" + e.message)
                        }
                    }
                })
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }

    //VPN异常上报 status 0代表失败 1代表成功 remark 备注 ip 上报的vpn公网ip
    private fun reportPingResult(status: Int, remark: String, ip: String) {
        // Runs on a new thread: one shell ping to host plus a TCP connect to host:port with a 3 s
        // timeout, and both results go into the report.
        Thread {
            val socket = Socket()
            try {
                val pingResult = ShellUtils.execute("ping -c 1 " + host)
                // A timeout or an I/O error jumps to the catch blocks, so no report is sent in
                // that case; the finally block still closes the socket.
                socket.connect(InetSocketAddress(host, remotePort.toInt()), 3000)
                val result = socket.isConnected
                val timestamp = SignUtils.getTimestamp()
                val map = HashMap<String, Any>()
                map["uncode"] = order!!.code
                map["status"] = status
                map["ip"] = ip
                map["remark"] = remark
                map["time"] = timestamp
                map["quick_version"] = 14
                // Uses the same signature prefix as reportVpnExtLog; type 0 marks a ping result.
                map["api_token"] = MD5.MD5("quickreportVpnExtLog" + timestamp + order!!.code)
                map["connect"] = result
                map["type"] = 0 //0：ping结果
                // Ping stdout is preferred; its error output is sent only when stdout is empty.
                if (pingResult.successMsg.isNotEmpty()) {
                    map["ping"] = pingResult.successMsg
                } else {
                    map["ping"] = pingResult.errorMsg
                }
                HttpHelper.request(ApiConstants.POST_VPN_CONTENTREPORT, "POST", map, null, object : HttpHelper.Callback {
                    override fun OnCall(code: Int, response: String, header: Map<String, List<String>>) {
                        try {
                            val json = JSONObject(response)
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                })
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                socket.close()
            }
        }.start()
    }

    /**
     * The reply decides the next step: 1 or 4 proceeds to the next activity, 2 rebuilds the tunnel
     * after 1.5 s, and anything else shows the message and shuts down.
     */
    private fun reportVpnStatus(status: Int, remark: String, ip: String) {
        val timestamp = SignUtils.getTimestamp()
        val map = HashMap<String, Any>()
        map["uncode"] = order!!.code
        map["status"] = status
        map["ip"] = ip
        map["remark"] = remark
        map["time"] = timestamp
        map["quick_version"] = 14
        // Signature prefix specific to the status report, built from the same timestamp as "time".
        map["api_token"] = MD5.MD5("quickreportVpnLog" + timestamp + order!!.code)
        HttpHelper.request(ApiConstants.POST_REPORT_VPNLOG, "POST", map, null, object : HttpHelper.Callback {
            override fun OnCall(code: Int, response: String, header: Map<String, List<String>>) {
                try {
                    val json = JSONObject(response)
                    val status = json.optInt("status")
                    val message = json.optString("message")
                    if (status == 1 || status == 4) {
                        Handler(Looper.myLooper()!!).postDelayed({
                            startTargetActivity()
                        }, 2500)
                        // Order watching is scheduled only for local-tunnel types without auto
                        // apply, 10 s after the hand-off is queued.
                        if ("huawei" == quickType || "haima" == quickType|| autoApplyStatus == 1) {
                            //不监听订单状态
                        } else {
                            Handler(Looper.myLooper()!!).postDelayed({
                                watchOrderStatus()
                            }, 10000)
                        }
                    } else if (status == 2) {
                        Handler(Looper.myLooper()!!).postDelayed({
                            startVpnConnection(host, remotePort, password, ruleUrl)
                        }, 1500)
                    } else {
                        Toast.makeText(this@VpnActivity, message, Toast.LENGTH_SHORT).show()
                        Handler(Looper.myLooper()!!).postDelayed({
                            try {
                                Core.stopService()
                                WsManager.getInstance().close()
                                finish()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }, 1500)

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }
}
