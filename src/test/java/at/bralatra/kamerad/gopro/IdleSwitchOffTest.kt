/*
 * Checks the idle switch-off. A held camera that has not recorded since it was switched on stays
 * on past the timeout. Once a recording stops, the camera is switched off after the timeout and a
 * notice is shown.
 */
package at.bralatra.kamerad.gopro

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdleSwitchOffTest : ControllerScenario() {
    @Test
    fun heldCameraIsSwitchedOffOnlyAfterIdlingPastARecording() {
        val minutes = GoProController.idleTimeoutMinutes.value
        camera.inRange = true
        pair()
        GoProController.acquire()
        // Even one minute past the timeout the camera stays on, because it has not recorded since
        // it was switched on.
        idle((minutes + 1).minutes)
        assertFalse(GoProController.switchedOff.value)

        GoProController.toggleRecording(announce = false)
        idle(5.seconds)
        GoProController.toggleRecording(announce = false)
        // With the default of 10, the recording stops after about 5 s, and 10 min − 5 s later the
        // camera is still within the timeout. The next 10 s cross it.
        idle(minutes.minutes - 5.seconds)
        assertFalse(GoProController.switchedOff.value)
        idle(10.seconds)
        assertTrue(GoProController.switchedOff.value)
        assertTrue(camera.asleep)
        assertEquals(GoProController.Notice("Camera switched off", "Not recording for $minutes min"), notices.last())
    }
}
