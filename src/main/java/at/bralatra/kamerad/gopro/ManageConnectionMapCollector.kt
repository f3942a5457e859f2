package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.FlowCollector

/** Maps each count to whether it is above zero (count > 0). */
internal class ManageConnectionMapCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Negative counts also give false.
        collector.emit(value > 0)
    }
}
