package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.FlowCollector

/** Maps each count to whether it is above zero (count > 0). */
internal class ManageConnectionMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // A non-Number value throws ClassCastException; negative counts also give false.
        collector.emit((value as Number).toInt() > 0)
    }
}
