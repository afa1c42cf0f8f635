/*
 * Finishes and removes every task of the app, then kills its own process. Nothing after
 * killProcess runs in this process.
 */
package com.quamedex.floamenu.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * 退出应用：关闭应用的所有任务并结束自身进程
 */
object AppExitHelper {

    fun exit(context: Context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (task in am.appTasks) {
            task.finishAndRemoveTask()
        }
        Process.killProcess(Process.myPid())
    }
}
