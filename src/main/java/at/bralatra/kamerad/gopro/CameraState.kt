package at.bralatra.kamerad.gopro

/** Connection and recording state of the camera. */
sealed interface CameraState {
    data object NotPaired : CameraState
    data object NoPermission : CameraState
    data object Searching : CameraState
    /** Camera is off; [canWake] tells whether it can be woken. */
    data class Off(val canWake: Boolean) : CameraState
    data object Starting : CameraState
    /**
     * Defaults describe a fresh connection: not recording, no start time, battery unknown and not
     * busy.
     */
    data class Connected(
        val recording: Boolean = false,
        val recordingSince: Long? = null,
        val batteryPercent: Int? = null,
        val busy: Boolean = false,
    ) : CameraState
    data object Standby : CameraState
}
