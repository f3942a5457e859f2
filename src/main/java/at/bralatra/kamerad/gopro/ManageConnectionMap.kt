package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a count flow to "count > 0" for [GoProController.manageConnection]. */
internal class ManageConnectionMap(private val source: Flow<Int>) : Flow<Boolean> {
    /**
     * Each collect re-collects the source; no values are cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(ManageConnectionMapCollector(collector))
}
