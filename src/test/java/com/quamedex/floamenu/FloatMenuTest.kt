/*
 * Checks the floating menu service, the screenshot and notice screens, and the utilities behind
 * them under Robolectric. Overlays are read from the shadow window manager. QR pictures are drawn
 * with ZXing into PNG files, which the decoder and ScreenshotActivity then read. The screenshot
 * tests write their picture to the file named by the SCREENCAP_SOURCE environment variable and
 * expect ScreenshotActivity to decode it.
 */
package com.quamedex.floamenu

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Process
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.quamedex.floamenu.service.FloatMenuService
import com.quamedex.floamenu.util.DensityUtils
import com.quamedex.floamenu.util.QrCodeDecoder
import com.quamedex.floamenu.util.ShellUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import testutil.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FloatMenuTest {

    /**
     * A getter, so each use gets the application of the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the service with the same content and quick_type extras that LoginAutoAssistActivity
     * passes.
     */
    private fun startMenu() = Robolectric.buildService(FloatMenuService::class.java,
        Intent().putExtra("content", "help").putExtra("quick_type", "tx")).create().startCommand(0, 1)

    /**
     * Returns the views currently added to the application's window manager.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /** A picture of a QR code for text, on a white border, written as a PNG file. */
    private fun qrPicture(file: File, text: String?) = file.also {
        val image = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Without text there is no matrix, so every pixel is white and the picture holds no code.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        // Set modules become black (0) and all other pixels white (0xFFFFFF).
        for (x in 0 until 300) for (y in 0 until 300) image.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xFFFFFF)
        ImageIO.write(image, "png", it)
    }

    @Test
    fun startedMenuShowsItsNotificationAndOverlay() {
        val controller = startMenu()
        val service = controller.get()
        val shadow = shadowOf(service)
        // The service runs in the foreground under notification id 1000 and adds one overlay of 50
        // by 65 dp at position 200, 200.
        assertEquals(1000, shadow.lastForegroundNotificationId)
        assertNotNull(shadow.lastForegroundNotification)
        val view = overlays().single()
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(DensityUtils.dpToPx(context, 50f), params.width)
        assertEquals(DensityUtils.dpToPx(context, 65f), params.height)
        assertEquals(200, params.x)
        assertEquals(200, params.y)
        assertNotNull(view.findViewById<ImageView>(R.id.iv_close))
        assertNotNull(view.findViewById<ImageView>(R.id.btn_gamescreen))
        // A second start command replaces the overlay with a new view rather than adding another.
        controller.startCommand(0, 2)
        assertNotSame(view, overlays().single())
        // Destroying the service removes its overlay.
        controller.destroy()
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun closeButtonStopsTheMenuAndEndsTheApp() {
        val controller = startMenu()
        // The close button makes the service stop itself and kills the process. After destroy, no
        // overlay or notification is left.
        overlays().single().findViewById<ImageView>(R.id.iv_close).performClick()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        controller.destroy()
        assertTrue(overlays().isEmpty())
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun gameScreenButtonCapturesTheScreenAndShowsTheCode() {
        startMenu()
        overlays().single().findViewById<ImageView>(R.id.btn_gamescreen).performClick()
        // The button starts ScreenshotActivity in a new task, since a service has no task of its
        // own, and passes the quick type and helper text on.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ScreenshotActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("tx", intent.getStringExtra("quick_type"))
        assertEquals("help", intent.getStringExtra("content"))
        qrPicture(File(System.getenv("SCREENCAP_SOURCE")), "order-42")
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java, intent).setup().get()
        // ScreenshotActivity works on a background thread, so the test polls until it finishes
        // before reading the toast.
        waitUntil { activity.isFinishing }
        assertEquals("order-42", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenWithoutACodeSaysSo() {
        // A blank picture must give the not-found message.
        qrPicture(File(System.getenv("SCREENCAP_SOURCE")), null)
        val activity = Robolectric.buildActivity(ScreenshotActivity::class.java).setup().get()
        waitUntil { activity.isFinishing }
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noticeOkEndsTheAppAndClosesTheScreen() {
        val activity = Robolectric.buildActivity(DialogNoticeActivity::class.java).setup().get()
        val ok = activity.findViewById<Button>(R.id.btn_alert_ok)
        assertEquals("OK", ok.text.toString())
        // OK finishes the screen and kills the process.
        ok.performClick()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun decoderReadsQrCodesAndGivesNullWithoutOne() {
        val dir = context.cacheDir
        assertEquals("hello qr", QrCodeDecoder.decodeFromPath(qrPicture(File(dir, "qr.png"), "hello qr").path))
        // A missing file and a picture without a code both give null rather than throwing.
        assertNull(QrCodeDecoder.decodeFromPath(File(dir, "missing.png").path))
        assertNull(QrCodeDecoder.decodeFromPath(qrPicture(File(dir, "blank.png"), null).path))
        val matrix = QRCodeWriter().encode("from bitmap", BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // -0x1000000 is opaque black (0xFF000000) and -1 is opaque white, as ARGB ints.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) -0x1000000 else -1)
        assertEquals("from bitmap", QrCodeDecoder.decodeBitmap(bitmap))
        // A null bitmap gives null.
        assertNull(QrCodeDecoder.decodeBitmap(null))
    }

    @Test(timeout = 30_000)
    fun shellGivesExitCodeOutputAndErrorAndNothingForAnEmptyCommand() {
        // The subshell exits with 3, so the result holds exit code 3, out from stdout and err from
        // stderr, with trailing newlines gone.
        val result = ShellUtils.execute("echo out; echo err >&2; (exit 3)")
        assertEquals(ShellUtils.CommandResult(3, "out", "err"), result)
        // More than a pipe holds, on both streams.
        val big = ShellUtils.execute("seq 100000; seq 100000 >&2")
        // seq 100000 writes 100000 lines to each stream. Both streams must be read while the
        // command runs or it blocks, and the 30-second timeout turns such a block into a failure.
        assertEquals(100000, big.successMsg.lines().size)
        assertEquals(100000, big.errorMsg.lines().size)
        // An empty command returns the shared EMPTY result itself, which is checked by identity.
        assertSame(ShellUtils.CommandResult.EMPTY, ShellUtils.execute(""))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpToPxRoundsToTheNearestPixel() {
        // hdpi is density 1.5, so 33 dp is 49.5 px and 1.9 dp is 2.85 px. These round to 50 and 3,
        // where truncation would give 49 and 2.
        assertEquals(50, DensityUtils.dpToPx(context, 33f))
        assertEquals(3, DensityUtils.dpToPx(context, 1.9f))
    }
}
