package at.bralatra.kamerad.gopro

/** Announces that the camera was switched on, if asked to. */
internal suspend fun GoProController.switchOnCamera(announce: Boolean) {
    // Only emits a notice; nothing is sent to the camera here.
    if (announce) _notices.emit(GoProController.Notice("Camera switched on"))
}
