package at.bralatra.kamerad.gopro

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

/**
 * Switches the camera off after [timeout] minutes of idling, but only once it
 * has recorded since [recordedSinceOn] was last cleared.
 */
internal suspend fun GoProController.watchIdleSwitchOff(
    pair: Pair<GoProController.Activity, Int>,
) {
    val activity = pair.first
    val timeout = pair.second

    // Set before the idle check, so an idle state only arms the timer after a recording has been
    // seen.
    if (activity == GoProController.Activity.RECORDING) recordedSinceOn = true
    // A timeout of zero or below disables the automatic switch-off.
    if (activity == GoProController.Activity.IDLE && recordedSinceOn && timeout > 0) {
        delay(timeout.minutes)
        event("Not recording for $timeout min: switching the camera off")
        switchOff(announce = true, detail = "Not recording for $timeout min")
    }
}
