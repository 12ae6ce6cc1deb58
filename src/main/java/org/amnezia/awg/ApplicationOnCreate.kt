package org.amnezia.awg

import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.flow.first
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.util.UserKnobs

internal suspend fun applicationOnCreateNightMode() {
    val darkTheme = UserKnobs.darkTheme
    // first() suspends until the store emits once, then stops collecting.
    val isDarkTheme = darkTheme.first() as Boolean
    // 2 and 1 are AppCompatDelegate's MODE_NIGHT_YES and MODE_NIGHT_NO, so the system theme is
    // never followed.
    AppCompatDelegate.setDefaultNightMode(if (isDarkTheme) 2 else 1)
}

internal suspend fun applicationOnCreateRunningTunnels(): Any? =
    (Application.getBackend() as Backend).runningTunnelNames
