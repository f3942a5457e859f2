package at.bralatra.kamerad.gopro

/** Sets the camera state from the combined triple, or runs the connect loop when a connection is wanted. */
internal suspend fun applyConnectionState(triple: Triple<PairedCamera?, Boolean, Boolean>) {
    val (camera, wanted, off) = triple
    // Order matters: no camera beats off, and off beats not-wanted.
    when {
        camera == null -> GoProController._state.value = CameraState.NotPaired
        // Throws unless the model value is a String.
        off -> GoProController._state.value = CameraState.Off(canWakeOverBle(GoProController._cameraModel.value as String))
        !wanted -> GoProController._state.value = CameraState.Standby
        else -> GoProController.connectLoop(camera)
    }
}
