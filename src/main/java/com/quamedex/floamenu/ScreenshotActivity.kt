/*
 * Captures the screen to a cache file on a background thread and decodes a QR code from it. It
 * then shows the text, or a not-found message, in a Toast and finishes.
 */
package com.quamedex.floamenu

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.quamedex.floamenu.util.QrCodeDecoder
import com.quamedex.floamenu.util.ShellUtils
import java.io.File

/**
 * 截取屏幕并识别其中的二维码，结果以 Toast 显示后关闭
 */
class ScreenshotActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(cacheDir, "screenshot.png")
        Thread {
            // Deleting the previous capture first means a failed screencap leaves no file. The
            // decoder then finds nothing, rather than reading an old picture.
            file.delete()
            ShellUtils.execute("screencap -p ${file.absolutePath}")
            val text = QrCodeDecoder.decodeFromPath(file.absolutePath)
            runOnUiThread {
                Toast.makeText(this, text ?: "未识别到二维码", Toast.LENGTH_SHORT).show()
                finish()
            }
        }.start()
    }
}
