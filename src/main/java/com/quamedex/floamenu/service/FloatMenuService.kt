/*
 * Runs a foreground service that keeps a small overlay with two image buttons above other apps.
 * onCreate sets up the window parameters once. Each onStartCommand posts the ongoing notification,
 * stores the content and quick_type extras, and adds a freshly inflated overlay. The screenshot
 * button passes those extras to ScreenshotActivity, the close button stops the service, and
 * onDestroy removes the overlay and notification, with isShowing telling each step whether a view
 * is attached.
 */
package com.quamedex.floamenu.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import com.quamedex.floamenu.R
import com.quamedex.floamenu.ScreenshotActivity
import com.quamedex.floamenu.util.AppExitHelper
import com.quamedex.floamenu.util.DensityUtils

/**
 * 悬浮菜单服务
 */
class FloatMenuService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1000
        private const val CHANNEL_ID = "AudioCaptureService_nofity"
        private const val CHANNEL_NAME = "AudioCaptureService"
        private const val CHANNEL_DESCRIPTION = "AudioCaptureService"
        private const val TICKER_TEXT = "RecorderApp"
    }


    private lateinit var mWindowManager: WindowManager
    private lateinit var mLayoutParams: WindowManager.LayoutParams
    private var notificationManager: NotificationManager? = null
    private lateinit var mFloatingView: View
    /**
     * True only while mFloatingView is attached to the window manager; it guards both
     * removeViewImmediate calls.
     */
    private var isShowing = false
    private var content: String = ""
    private var quickType: String = ""

    /**
     * Returning null means clients can't bind; the extras read here are overwritten by the next
     * onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? {
        content = intent?.getStringExtra("content") ?: ""
        quickType = intent?.getStringExtra("quick_type") ?: ""
        return null
    }

    override fun onCreate() {
        super.onCreate()
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mLayoutParams = WindowManager.LayoutParams()
        // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; either type needs
        // the draw-over-other-apps permission, or addView fails.
        mLayoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        mLayoutParams.format = PixelFormat.RGBA_8888
        mLayoutParams.gravity = Gravity.START or Gravity.TOP
        // The overlay takes no key focus, and touches outside its bounds pass through to the
        // windows behind it.
        mLayoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        // Example: at density 2.0, 50 dp by 65 dp becomes 100 by 130 pixels.
        mLayoutParams.width = DensityUtils.dpToPx(applicationContext, 50f)
        mLayoutParams.height = DensityUtils.dpToPx(applicationContext, 65f)
        // With START and TOP gravity these are pixel offsets from the screen's top-left corner.
        mLayoutParams.x = 200
        mLayoutParams.y = 200
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isShowing) {
            mWindowManager.removeViewImmediate(mFloatingView)
            isShowing = false
        }
        notificationManager?.cancel(NOTIFICATION_ID)
        stopForeground(true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs first so the service becomes foreground promptly on every start, as Android O and
        // later require after startForegroundService.
        startForegroundNotification()
        content = intent?.getStringExtra("content") ?: ""
        quickType = intent?.getStringExtra("quick_type") ?: ""
        // A new view is inflated and added on each start; the one from an earlier start is removed
        // first, so only the latest shows and onDestroy removes it.
        if (isShowing) mWindowManager.removeViewImmediate(mFloatingView)
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_window, null)

        // stopSelf leads to onDestroy, which detaches this view and clears the notification.
        mFloatingView.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            stopSelf()
            AppExitHelper.exit(this)
        }

        mFloatingView.findViewById<ImageView>(R.id.btn_gamescreen)
            .setOnClickListener {
                val intent = Intent(this@FloatMenuService, ScreenshotActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("quick_type", quickType)
                intent.putExtra("content", content)
                startActivity(intent)
            }

        mWindowManager.addView(mFloatingView, mLayoutParams)
        isShowing = true
        // The base implementation picks the restart behavior; a restart with a null intent leaves
        // content and quickType empty.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 顶部持续显示的通知
     */
    private fun startForegroundNotification() {
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tapping the notification sends this extra-less intent back to the service, so
        // onStartCommand runs again with empty content and quickType and replaces the overlay.
        val nfIntent = Intent(this, FloatMenuService::class.java)
        // FLAG_IMMUTABLE exists from API 23 and is required from Android 12; older versions pass
        // no flags.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getService(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(this, 0, nfIntent, 0)
        }
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("乐享快速上号")
            .setContentText("乐享正在为您上号")
            .setTicker(TICKER_TEXT)
            .setContentIntent(pendingIntent)

        val notification = builder.build()

        // On Android O and later the channel must exist before startForeground posts the
        // notification; creating it again with the same id only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = CHANNEL_DESCRIPTION
            notificationManager?.createNotificationChannel(channel)
        }
        startForeground(NOTIFICATION_ID, notification)
    }

}
