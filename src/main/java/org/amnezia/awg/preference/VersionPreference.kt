/*
 * Settings entry showing a fixed version title, shown or hidden to follow the developer-mode flag
 * from UserKnobs. At construction it registers an observer on the hosting activity's lifecycle.
 * Once that activity is created, each flag value it emits sets this preference's visibility.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.util.AttributeSet

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import com.svyazora.vpn.R

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.amnezia.awg.util.UserKnobs

class VersionPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun getTitle(): CharSequence {
        // The version text is passed as a literal format argument rather than read from build
        // data.
        return context.getString(R.string.version_title, "1.0.2")
    }

    override fun getSummary(): CharSequence? {
        return null
    }

    init {
        // Only shown while developer mode is enabled
        UserKnobs.getActivity(this)!!.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                UserKnobs.developerModeEnabled.onEach {
                    setVisible(it)
                }.launchIn(owner.lifecycleScope)
            }
        })
    }
}
