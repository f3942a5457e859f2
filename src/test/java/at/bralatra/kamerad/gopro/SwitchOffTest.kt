/*
 * Checks switching off and on for a paired camera. Switching off stops a running recording and
 * puts the camera to sleep, a second switch-off shows no notice, and switching on wakes the camera
 * and connects again.
 */
package at.bralatra.kamerad.gopro

import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchOffTest : ControllerScenario() {
    @Test
    fun switchOffStopsTheRecordingFirstAndSwitchOnWakesTheCamera() {
        camera.inRange = true
        pair()
        // There is no acquire here; the action itself brings up the link.
        GoProController.toggleRecording(announce = false)
        idle(5.seconds)
        assertTrue(camera.recording)

        GoProController.switchOff(announce = true, detail = "Switched off in the app")
        idle(5.seconds)
        assertFalse(camera.recording)
        assertTrue(camera.asleep)
        // canWake is true for this camera's model.
        assertEquals(CameraState.Off(canWake = true), GoProController.state.value)
        assertEquals(GoProController.Notice("Camera switched off", "Switched off in the app"), notices.last())

        notices.clear()
        GoProController.switchOff(announce = true, detail = "again")
        idle(5.seconds)
        // The camera is already off, so the second request shows no notice.
        assertEquals(emptyList<GoProController.Notice>(), notices)

        GoProController.switchOn(announce = true)
        idle(5.seconds)
        assertFalse(camera.asleep)
        assertTrue(GoProController.state.value is CameraState.Connected)
        assertEquals(listOf(GoProController.Notice("Camera switched on")), notices)
    }
}
