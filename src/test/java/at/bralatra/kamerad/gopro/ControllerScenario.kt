/*
 * Base class for the controller tests. Before each test it grants the connect permission, gives
 * GoProController the application context, starts collectors that record every notice and state,
 * and runs the main looper. idle advances Robolectric's main looper by a given time, which also
 * drives the controller's delays on Dispatchers.Main.
 */
package at.bralatra.kamerad.gopro

import android.Manifest
import android.os.Looper
import kotlin.time.Duration
import kotlin.time.toJavaDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The controller as the start sets it going, with the stand-in camera and the notices it shows. */
abstract class ControllerScenario {
    val app = RuntimeEnvironment.getApplication()
    val camera = StandInCamera("F0:0D:CA:FE:00:01", "HERO11 Black", 80)
    val notices = mutableListOf<GoProController.Notice>()
    val states = mutableListOf<CameraState>()

    @Before
    fun startController() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        GoProController.context = app
        // The collectors run on Dispatchers.Main, so they record values only while the test idles
        // the looper.
        CoroutineScope(Dispatchers.Main).launch { GoProController.notices.collect { notices += it } }
        CoroutineScope(Dispatchers.Main).launch { GoProController.state.collect { states += it } }
        // Lets the collectors start and record the initial state.
        idle()
    }

    /**
     * With no argument, idle runs only the tasks that are already due.
     */
    fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time.toJavaDuration())

    /**
     * Pairs with this camera's address and a fixed name.
     */
    fun pair() = GoProController.pair(FoundCamera(camera.address, "HERO11 Black"))
}
