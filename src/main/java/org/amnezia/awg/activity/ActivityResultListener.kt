/*
 * Handles two permission results on the activity, chosen by the kind set at construction. Kind 0
 * does not read the result. It launches a coroutine in the activity's lifecycle scope that stores
 * a new VpnPreparationCompleter on the activity and suspends on its await. Every other kind
 * records one analytics event, tagged with the selected item's code.
 */
package org.amnezia.awg.activity

import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent

// Receives the VPN permission result (kind 0) and the notification permission result (other kinds)
internal class ActivityResultListener(
    private val activity: SvyazoraActivity,
    private val kind: Int,
) : ActivityResultCallback<Any> {

    override fun onActivityResult(result: Any) {
        when (kind) {
            0 -> {
                activity.lifecycleScope.launch {
                    val vpnPreparationCompleter = VpnPreparationCompleter()
                    // The completer is placed on the activity before awaiting, so the activity
                    // holds it while this coroutine is suspended.
                    activity.vpnCompleter = vpnPreparationCompleter
                    vpnPreparationCompleter.await()
                }
            }
            else -> {
                // An unchecked cast: it throws ClassCastException unless the registered contract
                // yields a Boolean.
                val granted = result as Boolean
                activity.analytics.track(
                    if (granted) MobileEvent.NOTIFICATION_PERMISSION_GRANTED else MobileEvent.NOTIFICATION_PERMISSION_DENIED,
                    activity.selected?.code,
                    if (!granted) MobileErrorCode.NOTIFICATION_PERMISSION_DENIED else null,
                    MobileDiagnosticStage.NOTIFICATION_PERMISSION,
                )
            }
        }
    }
}
