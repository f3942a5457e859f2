package at.bralatra.kamerad.gopro

import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/** Stops a running recording first and waits up to 8 seconds for it to end,
 * then puts the camera to sleep (with retries) and marks it as switched off. */
internal suspend fun GoProController.switchOffCamera(announce: Boolean, detail: String) {
    // Only a Connected state can be recording; any other state goes straight to sleep.
    val connected = _state.value as? CameraState.Connected
    if (connected != null && connected.recording) {
        event("Stopping the recording before switching off")
        setRecording(false)
        // The timeout result is ignored, so the camera is put to sleep even if the recording has
        // not ended within 8 seconds.
        withTimeoutOrNull(8.seconds) { switchOffWait() }
    }
    sleepWithRetry()
    setSwitchedOff(true)
    if (announce) _notices.emit(GoProController.Notice("Camera switched off", detail, false))
}
