/*
 * Follows a held connection from a denied connect permission, through the session coming up, to
 * its end once the linger after release has passed.
 */
package at.bralatra.kamerad.gopro

import android.Manifest
import kotlin.time.Duration.Companion.seconds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : ControllerScenario() {
    @Test
    fun heldCameraConnectsAndStaysForTheLingerAfterRelease() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        camera.inRange = true
        pair()
        GoProController.acquire()
        idle()
        // Without BLUETOOTH_CONNECT, the loop stays in NoPermission.
        assertEquals(CameraState.NoPermission, GoProController.state.value)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Three seconds cover the two-second retry delay before the loop checks the permission
        // again.
        idle(3.seconds)
        // dropWhile skips the states recorded before the first Searching.
        assertEquals(
            listOf(
                CameraState.Searching, CameraState.Starting, CameraState.Connected(),
                CameraState.Connected(batteryPercent = 80),
            ),
            states.dropWhile { it != CameraState.Searching },
        )
        assertEquals("HERO11 Black", GoProController._cameraModel.value)
        assertEquals(setOf(GoProUuids.COMMAND_RESPONSE, GoProUuids.SETTING_RESPONSE, GoProUuids.QUERY_RESPONSE), camera.notifying)
        // The status ids the session registers for.
        assertEquals(setOf(8, 10, 13, 70), camera.registered)

        GoProController.release()
        // LINGER is 30 s, so at 29 s the state is still Connected. Two more seconds pass 30 s, and
        // the state drops to Standby.
        idle(GoProController.LINGER - 1.seconds)
        assertEquals(CameraState.Connected(batteryPercent = 80), GoProController.state.value)
        idle(2.seconds)
        assertEquals(CameraState.Standby, GoProController.state.value)
    }
}
