/*
 * Checks that the launcher intent opens KameradActivity and that pressing Pair pairs with the
 * camera in range. Both Bluetooth permissions are granted first.
 */
package at.bralatra.kamerad

import android.Manifest
import android.os.Looper
import at.bralatra.kamerad.gopro.GoProController
import at.bralatra.kamerad.gopro.PairedCamera
import at.bralatra.kamerad.gopro.StandInCamera
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KameradActivityTest {
    @Test
    fun screenOpensFromTheManifestAndPairsTheCameraFound() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Puts a StandInCamera at this address in range before the screen starts.
        StandInCamera("F0:0D:CA:FE:00:02", "HERO12 Black", 60).inRange = true
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(KameradActivity::class.java.name, launch.component!!.className)

        val screen = Robolectric.buildActivity(KameradActivity::class.java, launch).setup().get()
        screen.window.decorView.press("Pair")
        // Idling the main looper lets the Pair coroutine scan, take the first result and pair
        // within the test.
        shadowOf(Looper.getMainLooper()).idle()
        // The paired name is the scanned name, not the address.
        assertEquals(PairedCamera("F0:0D:CA:FE:00:02", "HERO12 Black"), GoProController.pairedCamera.value)
    }
}
