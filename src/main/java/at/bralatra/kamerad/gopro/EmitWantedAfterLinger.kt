package at.bralatra.kamerad.gopro

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the connect-wanted state; when it is false, only after waiting [GoProController.LINGER].
 */
internal suspend fun FlowCollector<Boolean>.emitWantedAfterLinger(wanted: Boolean) {
    // True emits at once; only false waits LINGER before emitting.
    if (!wanted) delay(GoProController.LINGER)
    emit(wanted)
}
