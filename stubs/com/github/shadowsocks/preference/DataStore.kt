// Stand-in for the shadowsocks preferences (outside code): which profile is active.
package com.github.shadowsocks.preference

import com.github.shadowsocks.database.ProfileManager

object DataStore {
    /**
     * A plain field here; the real one is a stored preference.
     */
    var profileId = 0L

    /** An active profile that is no longer stored falls back to the first one. */
    fun initGlobal() {
        if (ProfileManager.getActiveProfiles() == null) profileId = ProfileManager.firstId()
    }
}
