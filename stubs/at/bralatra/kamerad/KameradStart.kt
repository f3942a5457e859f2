package at.bralatra.kamerad

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import at.bralatra.kamerad.gopro.EventLog
import at.bralatra.kamerad.gopro.StandInCamera
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Presses the button with this label on the screen that holds this view. */
fun View.press(label: String): Boolean = if (this is TextView && text == label) performClick()
else this is ViewGroup && (0 until childCount).any { getChildAt(it).press(label) }

/**
 * Starts Kamerad on this machine, doing the host's part and no more: grants the Bluetooth
 * permissions as a person would, puts the stand-in camera in reach, opens the screen in
 * Robolectric and takes the person's presses from the property kamerad.press (pair, record, on,
 * off, wait:N for N minutes), printing after each the screen's state line, the new event log
 * lines and the toast shown.
 */
@RunWith(RobolectricTestRunner::class)
class KameradStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        StandInCamera("F0:0D:CA:FE:00:01", "HERO11 Black", 80).inRange = true
        val screen = Robolectric.buildActivity(KameradActivity::class.java).setup().get()
        val labels = mapOf("pair" to "Pair", "record" to "Record", "on" to "Switch on", "off" to "Switch off")
        var logged = 0
        var toasts = 0
        for (press in System.getProperty("kamerad.press", "").split(" ").filter(String::isNotEmpty)) {
            if (press.startsWith("wait:")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(press.substring(5).toLong()))
            } else {
                screen.window.decorView.press(labels.getValue(press))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            }
            println("> $press\n  screen: ${screen.status.text}")
            EventLog.lines.value.drop(logged).forEach { println("  log: $it") }
            logged = EventLog.lines.value.size
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
        }
    }
}
