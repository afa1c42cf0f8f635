/*
 * Inflates activity_start_prep and holds its root view. The constructor is private, so a binding
 * comes only from inflate. Inflate passes no parent, so the caller attaches root itself.
 */
package com.quamedex.dfhwcloud.databinding

import android.view.LayoutInflater
import android.view.View
import com.quamedex.dfhwcloud.R

/**
 * What view binding generates for activity_start_prep, written by hand.
 */
class ActivityStartPrepBinding private constructor(val root: View) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityStartPrepBinding =
            ActivityStartPrepBinding(inflater.inflate(R.layout.activity_start_prep, null, false))
    }
}
