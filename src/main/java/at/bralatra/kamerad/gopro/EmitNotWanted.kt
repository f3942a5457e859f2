package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.FlowCollector

/** Emits a not-wanted flag. */
internal suspend fun FlowCollector<Boolean>.emitNotWanted() = emit(false)
