/*
 * Starts FloatMenuService with the first quick type and the helper text. It then opens the game's
 * launcher activity if there is one, and finishes at once.
 */
package com.rentedex.autologin.assist

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.quamedex.floamenu.service.FloatMenuService
import com.rentedex.autologin.bean.QuickInfoBean

/**
 * 自动上号：启动悬浮菜单，打开游戏后关闭
 */
class LoginAutoAssistActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, bad JSON or an empty quick_type list all throw, and each gives an empty
        // quick type.
        val quickType = try {
            Gson().fromJson(intent.getStringExtra("quick_info"), QuickInfoBean::class.java).quick_type[0].name
        } catch (e: Exception) {
            ""
        }
        startService(
            Intent(this, FloatMenuService::class.java)
                .putExtra("quick_type", quickType)
                .putExtra("content", intent.getStringExtra("helper_info"))
        )
        // getLaunchIntentForPackage gives null for a package with no launcher activity, and then
        // nothing is opened.
        packageManager.getLaunchIntentForPackage(intent.getStringExtra("gamepagename") ?: "")?.let {
            startActivity(it)
        }
        finish()
    }
}
