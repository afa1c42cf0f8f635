/*
 * Checks VpnActivity, which opens a VPN order, sets up a shadowsocks profile, connects it through
 * Core and hands on to the next screen; it also checks LoginAutoAssistActivity. Most tests run
 * against a local Backend whose replies are chosen by constructor arguments such as vpnType,
 * alluse and endTime, and one uses its own MockWebServer. launch builds the screen with an order
 * and game extras. nextStarted waits for the first activity the screen starts. tearDown destroys
 * the screens, stops the VPN service and the order socket, clears the proxy properties and resets
 * the shadows, so tests do not affect each other.
 */
package com.rentedex.autologin

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Process
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.quamedex.dfhwcloud.ui.StartPrepActivity
import com.quamedex.floamenu.service.FloatMenuService
import com.rentedex.autologin.assist.LoginAutoAssistActivity
import com.rentedex.autologin.bean.OrderBean
import com.rentedex.autologin.bean.VpnWsEvent
import com.rentedex.autologin.ws.WsManager
import org.greenrobot.eventbus.EventBus
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import testutil.Backend
import testutil.waitUntil
import java.net.ServerSocket
import java.security.Permission
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class VpnActivityTest {

    /**
     * Holds every controller built, for tearDown to destroy.
     */
    private val screens = mutableListOf<ActivityController<VpnActivity>>()

    /**
     * base_url kept is a marker that the tests expect to see passed unchanged to the next screen.
     */
    private fun launch(quickType: String = "tx", autoApply: Int = 0, code: String = "c1") =
        Robolectric.buildActivity(VpnActivity::class.java, Intent().apply {
            putExtra("order", OrderBean("1001", code))
            putExtra("gamepagename", "com.example.game")
            putExtra("gamename", "Game")
            putExtra("quick_info", """{"quick_type":[{"name":"$quickType"}]}""")
            putExtra("helper_info", "help")
            putExtra("hid", "h1")
            putExtra("auto_apply_status", autoApply)
            putExtra("base_url", "kept")
        }).also { screens += it }.setup().get()

    /** The next activity that the screen starts: the VPN permission, or the next screen. */
    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes what it returns, so the intent is kept in next as soon as
        // one appears.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Sends the app's plain HTTP through a proxy on localhost at the given port.
     */
    private fun proxyTo(port: Int) {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    @After
    fun tearDown() {
        screens.forEach { it.destroy() }
        Core.stopService()
        WsManager.getInstance().close()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        ShadowVpnService.reset()
        Backend.stopAll()
    }

    @Test
    fun localVpnReportsItsAddressAndHandsOnToTheCloudScreen() {
        val backend = Backend()
        proxyTo(backend.port)
        val activity = launch()
        // The first started activity is the permission request. Answering RESULT_OK lets the VPN
        // connect.
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, null)
        // The next screen gets the VPN node as host, remotePort and password, along with hid and
        // the unchanged base_url.
        nextStarted(activity).let { next ->
            assertEquals(StartPrepActivity::class.java.name, next.component!!.className)
            assertEquals("127.0.0.1", next.getStringExtra("host"))
            assertEquals(backend.port.toString(), next.getStringExtra("remotePort"))
            assertEquals("pw", next.getStringExtra("password"))
            assertEquals("h1", next.getStringExtra("hid"))
            assertEquals("kept", next.getStringExtra("base_url"))
        }
        // For the default vpn type, the profile uses aes-256-gcm and proxies only the listed apps,
        // with the game package first.
        val profile = ProfileManager.getActiveProfiles()!![0]
        assertEquals("aes-256-gcm", profile.method)
        assertTrue(profile.proxyApps)
        assertTrue(profile.individual.startsWith("com.example.game\n"))
        assertEquals(BaseService.State.Connected, Core.state)
        // The VPN log is reported once, with status 1 and the local address as ip.
        val report = backend.forms("quick/reportVpnLog").single()
        assertEquals("1", report["status"])
        assertEquals("127.0.0.1", report["ip"])
        // Extended logs arrive asynchronously: one of type 0 with connect true, and one of type 2
        // whose remark starts with started.
        waitUntil { backend.forms("quick/reportVpnExtLog").any { it["type"] == "0" } }
        assertEquals("true", backend.forms("quick/reportVpnExtLog").first { it["type"] == "0" }["connect"])
        waitUntil { backend.forms("quick/reportVpnExtLog").any { it["type"] == "2" && it["remark"]!!.startsWith("started") } }
    }

    @Test
    fun unknownOrderShowsTheMessageAndCloses() {
        Backend()
        // An unknown order code ends with the backend's message as a toast and the screen closing.
        val activity = launch(code = "nope")
        waitUntil { activity.isFinishing }
        assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cloudQuickTypeSkipsTheVpnAndHandsOnTheNode() {
        val backend = Backend()
        // The huawei quick type goes straight to StartPrepActivity with the backend's port, and
        // the VPN is never connected.
        val activity = launch(quickType = "huawei")
        val next = nextStarted(activity)
        assertEquals(StartPrepActivity::class.java.name, next.component!!.className)
        assertEquals(backend.port.toString(), next.getStringExtra("remotePort"))
        assertNotEquals(BaseService.State.Connected, Core.state)
    }

    @Test
    fun refusedPermissionOnSouthReportsTheFailureAndCloses() {
        // For the south vpn type, a refused permission reports status 0 and closes the screen. The
        // profile uses aes-256-cfb, does not proxy per app, and gets the fixed custom rules text.
        val backend = Backend(vpnType = "south")
        val activity = launch()
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_CANCELED, null)
        waitUntil { activity.isFinishing && backend.forms("quick/reportVpnLog").isNotEmpty() }
        assertEquals("0", backend.forms("quick/reportVpnLog").single()["status"])
        val profile = ProfileManager.getActiveProfiles()!![0]
        assertEquals("aes-256-cfb", profile.method)
        assertFalse(profile.proxyApps)
        assertEquals("[bypass_all]\n[proxy_list]\n^(.*)", Core.CUSTOM_RULES_USER_CONTENT)
    }

    @Test
    fun noPublicAddressAfterThreeTriesReportsFailureAndStopsTheVpn() {
        // alluse is set to 1, and the proxy points at a port that was just freed, so the tries
        // never succeed.
        val backend = Backend(alluse = 1)
        proxyTo(ServerSocket(0).use { it.localPort })
        // A null prepare result counts the permission as granted, so no request is shown.
        ShadowVpnService.setPrepareResult(null)
        val activity = launch()
        // Waits longer here, since three tries come before the screen gives up.
        waitUntil(40) { activity.isFinishing }
        assertEquals("0", backend.forms("quick/reportVpnLog").single()["status"])
        // Each try reports an extended log whose remark starts with started, and three of them
        // mark the three tries.
        waitUntil { backend.forms("quick/reportVpnExtLog").count { it["remark"]!!.startsWith("started") } == 3 }
        assertFalse(ProfileManager.getActiveProfiles()!![0].proxyApps)
        // The failure toast is shown and the VPN ends up stopped.
        assertEquals("加速失败", ShadowToast.getTextOfLatestToast())
        assertEquals(BaseService.State.Stopped, Core.state)
    }

    @Test
    fun reportReplyTwoConnectsTheVpnAgain() {
        val reports = AtomicInteger()
        // Replies by path. The order opens a south node with an ACL url. The first VPN log report
        // gets status 2, and later ones get status 1.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(when {
                    request.path.endsWith("openVpnOrder") -> """{"status":1,"data":{"vpn_type":"south","url":"127.0.0.1","port":"1","acl_url":"http://127.0.0.1/rules.acl"}}"""
                    request.path.endsWith("reportVpnLog") -> """{"status":${if (reports.incrementAndGet() == 1) 2 else 1}}"""
                    else -> """{"status":1}"""
                })
            }
        }
        server.start()
        // BASE_URL reads this property on every access, so the app uses this server from here on.
        System.setProperty("autologin.base_url", server.url("/").toString())
        ShadowVpnService.setPrepareResult(null)
        val activity = launch()
        assertEquals(StartPrepActivity::class.java.name, nextStarted(activity).component!!.className)
        // A status 2 reply makes the screen connect and report again, so two reports come before
        // the hand-on.
        assertEquals(2, reports.get())
        // The ACL url is kept as the custom rules url, and the custom rules content differs from
        // that url.
        assertEquals("http://127.0.0.1/rules.acl", Core.CUSTOM_RULES_USER_URL)
        assertNotEquals(Core.CUSTOM_RULES_USER_URL, Core.CUSTOM_RULES_USER_CONTENT)
        server.shutdown()
    }

    @Test
    fun autoApplyHandsOnToTheAssistantAndDoesNotWatch() {
        val backend = Backend(vpnType = "south")
        ShadowVpnService.setPrepareResult(null)
        // With auto_apply_status 1, the screen starts LoginAutoAssistActivity instead of
        // StartPrepActivity.
        val activity = launch(autoApply = 1)
        assertEquals(LoginAutoAssistActivity::class.java.name, nextStarted(activity).component!!.className)
        // Eleven seconds of looper time plus a real wait give any delayed socket watch the chance
        // to start. None may reach the backend.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(11))
        Thread.sleep(500)
        assertFalse(backend.server.received.any { it.first == "ws" })
    }

    @Test
    fun expiredOrderStopsTheVpnAndEndsTheProcesses() {
        val backend = Backend(vpnType = "south", endTime = 1)
        ShadowVpnService.setPrepareResult(null)
        val security = System.getSecurityManager()
        // Replaces the security manager so System.exit throws instead of ending the test JVM,
        // while every other permission check passes. The old manager is restored in finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            launch()
            // An expired order ends with the process killed, after the order socket was opened and
            // the VPN stopped.
            waitUntil { ShadowProcess.wasKilled(Process.myPid()) }
        } finally {
            System.setSecurityManager(security)
        }
        assertTrue(backend.server.received.any { it.first == "ws" })
        assertEquals(BaseService.State.Stopped, Core.state)
    }

    @Test
    fun replacedVpnAsksForThePermissionAgain() {
        Backend(vpnType = "south")
        val activity = launch()
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, null)
        waitUntil { Core.state == BaseService.State.Connected }
        // Starting the VPN service again stops the running connection. The screen then asks for
        // the permission again, though not at once.
        Core.startService()
        assertEquals(BaseService.State.Stopped, Core.state)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, null)
        assertEquals(BaseService.State.Connected, Core.state)
    }

    @Test
    fun postedEventWatchesTheOrderAgain() {
        val backend = Backend()
        val activity = launch(quickType = "huawei")
        nextStarted(activity)
        // Posting VpnWsEvent makes the screen open the order socket again, with the order code c1
        // as uncode.
        EventBus.getDefault().post(VpnWsEvent())
        waitUntil { backend.server.received.any { it.first == "ws" && it.second["uncode"] == "c1" } }
    }

    @Test
    fun assistantStartsTheFloatingMenuAndOpensTheGame() {
        // Registers a launcher activity for the game package, so that getLaunchIntentForPackage
        // finds one.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.game"; name = "com.example.game.Main" } })
        val activity = Robolectric.buildActivity(LoginAutoAssistActivity::class.java, Intent().apply {
            putExtra("quick_info", """{"quick_type":[{"name":"tx"}]}""")
            putExtra("helper_info", "help")
            putExtra("gamepagename", "com.example.game")
        }).setup().get()
        // The assistant starts FloatMenuService with the quick type and helper text, opens the
        // game and finishes.
        val service = shadowOf(activity).nextStartedService
        assertEquals(FloatMenuService::class.java.name, service.component!!.className)
        assertEquals("tx", service.getStringExtra("quick_type"))
        assertEquals("help", service.getStringExtra("content"))
        assertEquals("com.example.game", shadowOf(activity).nextStartedActivity.component!!.packageName)
        assertTrue(activity.isFinishing)
    }
}
