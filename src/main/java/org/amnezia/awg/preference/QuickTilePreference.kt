/*
 * Settings entry whose title and summary always come from fixed string resources, overriding any
 * title or summary set in XML.
 */
package org.amnezia.awg.preference

import android.content.Context
import android.util.AttributeSet

import androidx.preference.Preference

import com.svyazora.vpn.R

class QuickTilePreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    override fun getTitle(): CharSequence {
        return context.getString(R.string.quick_settings_tile_add_title)
    }

    override fun getSummary(): CharSequence? {
        return context.getString(R.string.quick_settings_tile_add_summary)
    }
}
