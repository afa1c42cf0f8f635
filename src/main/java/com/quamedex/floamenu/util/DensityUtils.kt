package com.quamedex.floamenu.util

import android.content.Context

object DensityUtils {
    /**
     * dp转px
     *
     * @param context 上下文
     * @param dpVal   dp值
     * @return px值
     */
    fun dpToPx(context: Context, dpVal: Float): Int {
        // Adding 0.5 rounds to the nearest pixel: 33 dp at density 1.5 is 49.5, which gives 50.
        return (dpVal * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
