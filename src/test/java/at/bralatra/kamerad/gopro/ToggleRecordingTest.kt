/*
 * Takes toggleRecording through its cases and checks the notice each time: no paired camera, a
 * paired camera out of range, starting, stopping, and a busy camera whose command is rejected.
 */
package at.bralatra.kamerad.gopro

import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToggleRecordingTest : ControllerScenario() {
    @Test
    fun toggleStartsAndStopsAndTellsWhyItCannot() {
        GoProController.toggleRecording(announce = true)
        idle()
        // Error notices carry true as their third field.
        assertEquals(GoProController.Notice("No camera paired", "Pair it in the Kamerad app", true), notices.last())

        pair()
        GoProController.toggleRecording(announce = true)
        // At 29 s only the first notice exists. "Camera not found" arrives at 30 s.
        idle(29.seconds)
        assertEquals(1, notices.size)
        idle(1.seconds)
        assertEquals("Camera not found", notices.last().title)

        camera.inRange = true
        GoProController.toggleRecording(announce = true)
        // Twenty-five seconds is enough for the session to come up and the recording to start.
        idle(25.seconds)
        assertTrue(camera.recording)
        val recording = GoProController.state.value as CameraState.Connected
        assertTrue(recording.recording)
        assertNotNull(recording.recordingSince)
        assertEquals(GoProController.Notice("Recording started"), notices.last())

        GoProController.toggleRecording(announce = true)
        idle(1.seconds)
        assertFalse(camera.recording)
        // Stopping clears recording and recordingSince, leaving only the battery level.
        assertEquals(CameraState.Connected(batteryPercent = 80), GoProController.state.value)
        assertEquals(GoProController.Notice("Recording stopped"), notices.last())

        camera.busy = true
        GoProController.toggleRecording(announce = true)
        idle(1.seconds)
        // While busy, the camera rejects the command, and the status it returns becomes the notice
        // text.
        assertEquals(GoProController.Notice("Camera error", "command rejected (status 1)", true), notices.last())
    }
}
