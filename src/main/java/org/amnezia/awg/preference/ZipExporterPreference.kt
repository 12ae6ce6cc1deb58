/*
 * Settings entry for zip export, with its title and summary taken from string resources.
 * Construction hooks the hosting activity's lifecycle. Once the activity is created, each
 * developer-mode value from UserKnobs sets visibility. The collection runs in the activity's
 * lifecycleScope, so it ends when the activity is destroyed.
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

class ZipExporterPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun getTitle(): CharSequence {
        return context.getString(R.string.zip_export_title)
    }

    override fun getSummary(): CharSequence {
        return context.getString(R.string.zip_export_summary)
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
