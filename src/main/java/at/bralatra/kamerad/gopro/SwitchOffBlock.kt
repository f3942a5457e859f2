package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.first

/**
 * Wait until the camera is connected, not recording and not busy, then return
 * that state.
 */
internal suspend fun switchOffBlock(): CameraState =
    GoProController.state.first {
        // All three must hold at once; any other state keeps waiting.
        it is CameraState.Connected && !it.recording && !it.busy
    }
