/*
 * Checks StartPrepActivity against a local Backend that records each form it receives, by path.
 * launch builds the screen with a full set of extras, and each test waits for the reports, toasts
 * or finishing it expects. The tests cover a cloud start (empty host), a remote start (host and
 * port), a logged-in start with token and order socket, failures from an empty game package, and a
 * missing host. tearDown destroys every screen built and stops all backends, so nothing carries
 * into the next test.
 */
package com.quamedex.dfhwcloud

import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.quamedex.dfhwcloud.ui.StartPrepActivity
import com.quamedex.gamecloud.GameCloudManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import testutil.Backend
import testutil.waitUntil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartPrepActivityTest {

    /**
     * Holds every controller built, so tearDown can destroy them even when a test fails.
     */
    private val screens = mutableListOf<ActivityController<StartPrepActivity>>()

    /**
     * A null host leaves the host extra out entirely. extras runs last, so it can add or override
     * extras.
     */
    private fun launch(backend: Backend, host: String? = "", login: Int = 0, gamePack: String = "com.example.game",
                       extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(StartPrepActivity::class.java, Intent().apply {
            putExtra("hid", "h1")
            putExtra("uncode", "c1")
            putExtra("gamepack", gamePack)
            putExtra("orderId", "1001")
            putExtra("base_url", backend.url)
            putExtra("ws_url", backend.url.replaceFirst("http", "ws") + "ws")
            putExtra("app_id", "app1")
            putExtra("isLogin", login)
            putExtra("source", "test")
            putExtra("queue_id", "q1")
            host?.let { putExtra("host", it) }
            extras()
        }).also { screens += it }.setup().get()

    @After
    fun tearDown() {
        screens.forEach { it.destroy() }
        Backend.stopAll()
    }

    @Test
    fun cloudStartReportsTheOpenAndClosesOnTheReply() {
        val backend = Backend()
        val activity = launch(backend)
        waitUntil { activity.isFinishing }
        // A successful open is reported once, with status 1 and the queue id. Once the screen has
        // closed, its GameCloudManager listener is gone.
        val open = backend.forms("quick/serverCloudReportOpen").single()
        assertEquals("1", open["status"])
        assertEquals("q1", open["queue_id"])
        assertEquals("上报成功", ShadowToast.getTextOfLatestToast())
        assertNull(GameCloudManager.listener)
    }

    @Test
    fun startSuccessSendsTheCloudDataUnderTheOrderCode() {
        val backend = Backend()
        launch(backend)
        // The cloud data is sent asynchronously, so the test waits for it before reading the
        // single form.
        waitUntil { backend.forms("quick/setServerCloudData").isNotEmpty() }
        val data = backend.forms("quick/setServerCloudData").single()
        assertEquals("h1", data["hid"])
        assertEquals("c1", data["uncode"])
        // cloud_data is Base64, without line breaks, of a JSON object that carries the game
        // package as pkg and the order id as oid.
        val cloud = JSONObject(String(Base64.decode(data["cloud_data"], Base64.NO_WRAP)))
        assertEquals("com.example.game", cloud.getString("pkg"))
        assertEquals("1001", cloud.getString("oid"))
    }

    @Test
    fun loggedInUserWatchesTheOrderUntilItExpires() {
        // With endTime set to 1, the test waits for the expired-order toast.
        val backend = Backend(endTime = 1)
        launch(backend, login = 1) { putExtra("user_token", "tok") }
        waitUntil { ShadowToast.showedToast("亲，订单异常或者该订单到期了") }
        // A logged-in start sends the user token and order_id, and opens the order socket with the
        // order code as uncode.
        val data = backend.forms("quick/setServerCloudData").single()
        assertEquals("tok", data["token"])
        assertEquals("1001", data["order_id"])
        assertEquals("c1", backend.forms("ws").single()["uncode"])
    }

    @Test
    fun startFailureReportsAFailedOpenAndCloses() {
        val backend = Backend()
        // An empty game package makes the start fail with CODE_NO_GAME. The toast and the remark
        // of the failed open report carry the same text.
        val activity = launch(backend, gamePack = "")
        waitUntil { activity.isFinishing }
        assertTrue(ShadowToast.showedToast("错误信息-- ${GameCloudManager.CODE_NO_GAME} -- no game package"))
        val open = backend.forms("quick/serverCloudReportOpen").single()
        assertEquals("0", open["status"])
        assertEquals("错误信息-- ${GameCloudManager.CODE_NO_GAME} -- no game package", open["remark"])
    }

    @Test
    fun startFailureOfALoggedInUserSendsAQuickReport() {
        val backend = Backend()
        val activity = launch(backend, login = 1, gamePack = "")
        // A logged-in user's failure goes to Suck/quickReport, with the order id as did, instead
        // of a failed open report.
        waitUntil { activity.isFinishing && backend.forms("Suck/quickReport").isNotEmpty() }
        assertEquals("1001", backend.forms("Suck/quickReport").single()["did"])
        assertTrue(backend.forms("quick/serverCloudReportOpen").isEmpty())
    }

    @Test
    fun remoteStartReportsTheVpnResult() {
        val backend = Backend()
        // A host with a remote port takes the remote path, which reports the VPN result with ip
        // set to host:port.
        launch(backend, host = "127.0.0.1") {
            putExtra("remotePort", backend.port.toString())
            putExtra("password", "pw")
        }
        waitUntil { backend.forms("quick/reportVpnLog").isNotEmpty() }
        val report = backend.forms("quick/reportVpnLog").single()
        assertEquals("1", report["status"])
        assertEquals("127.0.0.1:${backend.port}", report["ip"])
    }

    @Test
    fun gameExitClosesTheScreenAndReleasesTheGame() {
        val backend = Backend()
        val activity = launch(backend, host = "127.0.0.1") {
            // With remotePort 1, the VPN report has status 0, and the game listener is still
            // registered afterwards.
            putExtra("remotePort", "1")
            putExtra("password", "pw")
        }
        waitUntil { backend.forms("quick/reportVpnLog").isNotEmpty() }
        assertEquals("0", backend.forms("quick/reportVpnLog").single()["status"])
        // onGameExit alone finishes the screen. The listener is released only when the screen is
        // destroyed.
        GameCloudManager.listener!!.onGameExit()
        assertTrue(activity.isFinishing)
        // Removed from screens first, so tearDown does not destroy it a second time.
        screens.removeAt(0).destroy()
        assertNull(GameCloudManager.listener)
    }

    @Test
    fun missingHostStartsNothing() {
        val backend = Backend()
        val activity = launch(backend, host = null)
        // Advances the looper by three seconds, then waits in real time for any background work,
        // before checking that nothing started and no request arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        Thread.sleep(500)
        assertNull(GameCloudManager.listener)
        assertFalse(activity.isFinishing)
        assertTrue(backend.server.received.isEmpty())
    }
}
