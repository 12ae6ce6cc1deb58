package org.amnezia.awg.preference

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.preference.PreferenceFragmentCompat
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.StandInTest
import org.amnezia.awg.activity.SvyazoraActivity
import org.amnezia.awg.model.TunnelManagerCreate
import org.amnezia.awg.svyazora.MobileApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Adds the three preferences in a fixed order, and the test unpacks them by that index.
 */
class ControlsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).apply {
            addPreference(QuickTilePreference(context, null))
            addPreference(VersionPreference(context, null))
            addPreference(ZipExporterPreference(context, null))
        }
    }
}

class PreferenceControlsTest : StandInTest() {
    /**
     * Writes the flag the preferences are expected to observe. Their visibility changes arrive
     * later, so each write is followed by idleUntil rather than a direct assertion.
     */
    private fun developerMode(on: Boolean) = runBlocking {
        Application.getPreferencesDataStore().edit { it[booleanPreferencesKey("developer_mode")] = on }
    }

    @Test
    fun controlsShowTheirTextsAndFollowDeveloperMode() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ControlsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Indexes 0, 1 and 2 follow the order in which onCreatePreferences added them.
        val (tile, version, zip) = List(3) { fragment.preferenceScreen.getPreference(it) }
        assertEquals("Add tile to quick settings" to "The quick settings tile switches the most recent tunnel", tile.title to tile.summary)
        assertEquals("Svyazora VPN 1.0.2", version.title)
        assertEquals("Export tunnels to zip file" to "Zip file will be saved to downloads folder", zip.title to zip.summary)
        // With the flag not yet written, both developer-only controls are expected to be hidden.
        idleUntil { !version.isVisible && !zip.isVisible }
        developerMode(true)
        idleUntil { version.isVisible && zip.isVisible }
        developerMode(false)
        idleUntil { !version.isVisible && !zip.isVisible }
        assertTrue(tile.isVisible)
    }

    @Test
    fun aCanaryReportReachesTheServiceAndARefusalIsAFailure() = runBlocking {
        val activity = Robolectric.buildActivity(SvyazoraActivity::class.java).setup().get()
        // The activity's last connection error should travel into the report as
        // lastConnectionError.
        activity.lastConnectionError = "HANDSHAKE_TIMEOUT"
        val create = TunnelManagerCreate(app.tunnelManager)
        // reportCanary returns a Result whose value is the service's reportId, which is used to
        // find the stored report.
        val reportId = create.reportCanary(activity, "Svyazora", "NL", EditText(activity).apply { setText("slow pages") }).getOrThrow()
        val report = server.reports.single { it.getString("reportId") == reportId }
        assertEquals(listOf("Svyazora", "NL", "slow pages", "HANDSHAKE_TIMEOUT"), listOf("name", "server", "extra", "lastConnectionError").map(report::getString))
        // An empty name makes the service answer 400 with invalid_report. The failure's cause must
        // be a MobileApiException carrying that code.
        val refused = create.reportCanary(activity, "", "NL", EditText(activity)).exceptionOrNull()
        assertEquals("invalid_report", (refused?.cause as MobileApiException).apiCode)
    }
}
