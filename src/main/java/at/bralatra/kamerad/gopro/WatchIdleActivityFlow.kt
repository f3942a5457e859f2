/*
 * Maps each camera state from the source flow to an activity and emits it downstream as it
 * arrives, one activity per source state. No state is kept between items.
 */
package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The camera's activity: recording outranks busy outranks idle. A non-Connected
 * state maps to NOT_CONNECTED.
 */
internal class WatchIdleActivityFlow(private val source: Flow<CameraState>) : Flow<GoProController.Activity> {
    override suspend fun collect(collector: FlowCollector<GoProController.Activity>) {
        source.collect { state ->
            val activity = when (state) {
                is CameraState.Connected -> when {
                    state.recording -> GoProController.Activity.RECORDING
                    state.busy -> GoProController.Activity.BUSY
                    else -> GoProController.Activity.IDLE
                }
                else -> GoProController.Activity.NOT_CONNECTED
            }
            // Repeated activities are emitted again, since nothing here filters out duplicates.
            collector.emit(activity)
        }
    }
}
