package org.amnezia.awg

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.amnezia.awg.activity.SvyazoraActivity
import org.amnezia.awg.standin.MobileServiceStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Starts the app as its host would: the service stand-in on 127.0.0.1, the device's Android ID,
// then the launcher screen; prints what the screen and its dialog show.
@RunWith(RobolectricTestRunner::class)
class AppStarter {
    @Test
    fun start() {
        val server = MobileServiceStandIn().start()
        System.setProperty("svyazora.api.origin", server.origin)
        System.setProperty("svyazora.analytics.origin", server.origin)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f1c0ffee0ddba11")
        val activity = Robolectric.buildActivity(SvyazoraActivity::class.java).setup().get()
        val picker = activity.findViewById<Spinner>(com.svyazora.vpn.R.id.location_picker)
        // At most 150 rounds of 100 ms looper time plus 50 ms real sleep. Once the picker has
        // items the remaining rounds do nothing, and a picker still empty at the end is printed as
        // it is.
        repeat(150) {
            if (picker.count == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
        }
        println("== screen")
        print(activity.window.decorView)
        println("== dialog")
        ShadowDialog.getLatestDialog()?.window?.decorView?.let(::print)
        server.stop()
    }

    /**
     * Walks the view tree depth first. Spinner is tested before ViewGroup because a Spinner is
     * one; otherwise its children would be walked and its items never printed. Buttons are
     * TextViews, so their labels print too.
     */
    private fun print(view: View) {
        when (view) {
            is Spinner -> println("picker: " + List(view.count) { view.getItemAtPosition(it) } + ", selected: " + view.selectedItem)
            is TextView -> if (view.isShown && view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i))
        }
    }
}
