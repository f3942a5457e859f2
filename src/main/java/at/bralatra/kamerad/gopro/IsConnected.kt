package at.bralatra.kamerad.gopro

/** True when the camera state is connected. */
internal fun isConnected(state: CameraState) = state is CameraState.Connected
