/*
 * Acts on one dialog button according to the kind fixed at construction. The button index is
 * ignored, so each instance serves a single button. Kind 2 stores analytics consent as enabled and
 * records an open, and any unlisted kind stores it as disabled.
 */
package org.amnezia.awg.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

// Handles the buttons of the activity's privacy, analytics and access-ended dialogs, chosen by kind
internal class ActivityDialogClickListener(
    private val activity: SvyazoraActivity,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val uri = Uri.parse("https://vpn-service.example/privacy")
                // A failure to launch the view intent is swallowed, so the analytics dialog flag
                // below is still cleared.
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
                }
                activity.analyticsDialogVisible = false
            }
            1 -> {
                activity.accessEndedDialogVisible = false
            }
            2 -> {
                val analytics = activity.analytics
                analytics.preferences.edit().putBoolean("optional_analytics_enabled_v1", true).apply()
                analytics.trackOpen()
                activity.analyticsDialogVisible = false
            }
            else -> {
                val analytics = activity.analytics
                analytics.preferences.edit().putBoolean("optional_analytics_enabled_v1", false).apply()
                activity.analyticsDialogVisible = false
            }
        }
    }
}
