/*
 * Reads user switches from the app's preferences DataStore as flows, each defaulting to false
 * until stored. It also finds the activity that hosts a preference screen.
 */
package org.amnezia.awg.util

import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.preference.Preference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.amnezia.awg.Application

object UserKnobs {
    private val DARK_THEME = booleanPreferencesKey("dark_theme")
    private val DEVELOPER_MODE = booleanPreferencesKey("developer_mode")

    val darkTheme: Flow<Boolean>
        get() = Application.getPreferencesDataStore().data.map { it[DARK_THEME] ?: false }

    val developerModeEnabled: Flow<Boolean>
        get() = Application.getPreferencesDataStore().data.map { it[DEVELOPER_MODE] ?: false }

    // The activity behind the preference's context, unwrapping theme wrappers
    fun getActivity(preference: Preference): AppCompatActivity? {
        var context = preference.context
        // Follows baseContext links until an AppCompatActivity appears. A chain that ends in a
        // non-wrapper context gives null.
        while (context is ContextWrapper) {
            if (context is AppCompatActivity) return context
            context = context.baseContext
        }
        return null
    }
}
