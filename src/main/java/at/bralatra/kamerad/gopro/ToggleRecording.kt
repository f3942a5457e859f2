package at.bralatra.kamerad.gopro

/** Starts the recording if the camera isn't recording, stops it otherwise, and
 * optionally announces the change. */
internal suspend fun GoProController.toggleRecording(connected: CameraState.Connected, announce: Boolean) {
    // The new state comes from the snapshot passed in, so a stale snapshot toggles the wrong way.
    val startRecording = !connected.recording
    setRecording(startRecording)
    if (announce) {
        _notices.emit(GoProController.Notice(if (startRecording) "Recording started" else "Recording stopped"))
    }
}
