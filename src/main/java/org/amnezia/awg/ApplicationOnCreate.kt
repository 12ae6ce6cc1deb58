package org.amnezia.awg

import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.flow.first
import org.amnezia.awg.util.UserKnobs

internal suspend fun applicationOnCreateNightMode() {
    // first() suspends until the store emits once, then stops collecting.
    val isDarkTheme = UserKnobs.darkTheme.first()
    // Only MODE_NIGHT_YES or MODE_NIGHT_NO is set, so the system theme is never followed.
    AppCompatDelegate.setDefaultNightMode(if (isDarkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
}

internal suspend fun applicationOnCreateRunningTunnels(): Set<String> =
    Application.getBackend().runningTunnelNames
