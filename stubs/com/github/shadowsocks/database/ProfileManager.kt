// Stand-in for the shadowsocks profile database (outside code): an in-memory profile store whose
// active profile is DataStore.profileId.
package com.github.shadowsocks.database

import com.github.shadowsocks.preference.DataStore

object ProfileManager {
    /**
     * Held in memory only; the real manager keeps profiles in a database.
     */
    private val profiles = linkedMapOf<Long, Profile>()

    fun ensureNotEmpty() {
        if (profiles.isEmpty()) {
            profiles[1] = Profile(id = 1, name = "default")
            DataStore.profileId = 1
        }
    }

    fun getActiveProfiles(): List<Profile>? = profiles[DataStore.profileId]?.let { listOf(it.copy()) }

    fun updateProfile(profile: Profile) {
        profiles[profile.id] = profile.copy()
    }

    internal fun firstId(): Long = profiles.keys.firstOrNull() ?: 0
}
