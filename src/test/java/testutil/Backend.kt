/*
 * Runs a BackendServer on a free local port over a temporary orders file, publishes its URL in the
 * autologin.base_url system property, and keeps each instance in a shared list until stopAll shuts
 * them all down. waitUntil steps the Robolectric main looper until a condition holds.
 */
package testutil

import android.os.Looper
import backend.BackendServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The backend replacement on a free port of this machine, with one order for code "c1". */
class Backend(vpnType: String = "north", alluse: Int = 0, endTime: Long = 4102444800) {
    private val file = File.createTempFile("orders", ".json").apply { deleteOnExit() }
    val server = BackendServer(file, 1)
    val url = server.start(0)
    val port = url.substringAfterLast(':').trim('/').toInt()

    init {
        // Written only after start, because the order's port is the server's own; the server
        // rereads this file on every order lookup.
        file.writeText(
            """[{"code":"c1","order_id":"1001","queue_id":"q1","vpn_type":"$vpnType","url":"127.0.0.1",
            "port":"$port","pwd":"pw","acl_url":"","alluse":$alluse,"end_time":$endTime}]"""
        )
        System.setProperty("autologin.base_url", url)
        running += this
    }

    companion object {
        private val running = mutableListOf<Backend>()

        fun stopAll() = running.apply { forEach { it.server.shutdown() } }.clear()
    }

    fun forms(path: String) = server.received.filter { it.first == path }.map { it.second }
}

/** Runs the main looper, its clock included, until the condition holds. */
fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        // Moves the looper clock 100 ms per pass so delayed posts come due, while the timeout
        // counts real elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}
