/*
 * Drives the app's entry points under Robolectric one after another in a single test. It runs
 * VpnActivity, then StartPrepActivity, then FloatMenuService with a click on its screen button,
 * then DialogNoticeActivity with a click on OK. Between steps, run advances the main looper and
 * prints new toasts and started screens. state prints whether a screen is finishing.
 */
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import com.quamedex.dfhwcloud.ui.StartPrepActivity
import com.quamedex.floamenu.DialogNoticeActivity
import com.quamedex.floamenu.R
import com.quamedex.floamenu.service.FloatMenuService
import com.rentedex.autologin.ApiConstants
import com.rentedex.autologin.VpnActivity
import com.rentedex.autologin.bean.OrderBean
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/**
 * The host's part only: starts each entry with the intents a caller app sends, against the
 * backend replacement at autologin.base_url, and prints what it shows. The backend prints what
 * came. Asserts nothing; not one of the tests (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * Read on each use, so it always refers to the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Counts the toasts already printed, so each step prints only newer ones.
     */
    private var toasts = 0

    /** Runs the main looper for the given time, printing each toast and each started screen. */
    private fun run(name: String, seconds: Int) {
        // Each step advances the looper clock by 100 ms and sleeps 20 ms of real time so
        // background threads such as HTTP calls can deliver. So 15 seconds means 150 steps.
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            // Only the latest toast text is available, so if two toasts appear in one step only
            // the second is printed.
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount()
                println("[$name] toast: " + ShadowToast.getTextOfLatestToast())
            }
            // nextStartedActivity removes the intent it returns, so each started screen is printed
            // once.
            shadowOf(app).nextStartedActivity?.let { println("[$name] starts ${it.component ?: it.action} ${it.extras?.keySet()?.sorted()}") }
        }
    }

    private fun state(name: String, activity: Activity) = println("[$name] finishing: ${activity.isFinishing}")

    @Test
    fun launch() {
        val base = ApiConstants.BASE_URL
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", base.substringAfterLast(':').trim('/'))
        // A null prepare result makes the VPN permission count as already granted, so VpnActivity
        // asks for nothing.
        ShadowVpnService.setPrepareResult(null)
        val vpn = Robolectric.buildActivity(VpnActivity::class.java, Intent()
            .putExtra("order", OrderBean("1001", "demo")).putExtra("gamepagename", "com.example.game")
            .putExtra("gamename", "Game").putExtra("quick_info", """{"quick_type":[{"name":"tx"}]}""")
            .putExtra("helper_info", "help").putExtra("hid", "h1").putExtra("auto_apply_status", 0)
        ).setup().get()
        run("VpnActivity", 15)
        state("VpnActivity", vpn)

        // ws_url is the backend address with http turned into ws and ws appended, the same way
        // WS_ORDER_STATUS builds it.
        val prep = Robolectric.buildActivity(StartPrepActivity::class.java, Intent()
            .putExtra("uncode", "demo").putExtra("gamepack", "com.example.game").putExtra("orderId", "1001")
            .putExtra("hid", "h1").putExtra("base_url", base).putExtra("ws_url", base.replaceFirst("http", "ws") + "ws")
            .putExtra("app_id", "app1").putExtra("queue_id", "q1").putExtra("source", "launcher").putExtra("host", "")
        ).setup().get()
        run("StartPrepActivity", 5)
        state("StartPrepActivity", prep)

        val menu = Robolectric.buildService(FloatMenuService::class.java,
            Intent().putExtra("content", "help").putExtra("quick_type", "tx")).create().startCommand(0, 1).get()
        println("[FloatMenuService] notification: " + shadowOf(menu).lastForegroundNotification?.extras?.getString("android.title"))
        // The overlay is the last view added to the window manager.
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Activity.WINDOW_SERVICE)).views.last()
        println("[FloatMenuService] overlay: ${overlay.layoutParams.width}x${overlay.layoutParams.height} px")
        // Clicking the screen button starts an activity, which the following one-second run
        // prints.
        overlay.findViewById<ImageView>(R.id.btn_gamescreen).performClick()
        run("FloatMenuService", 1)

        val notice = Robolectric.buildActivity(DialogNoticeActivity::class.java).setup().get()
        val ok = notice.findViewById<Button>(R.id.btn_alert_ok)
        println("[DialogNoticeActivity] shows button: ${ok.text}")
        ok.performClick()
        state("DialogNoticeActivity", notice)
    }
}
