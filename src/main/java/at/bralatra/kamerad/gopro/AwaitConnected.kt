package at.bralatra.kamerad.gopro

import kotlinx.coroutines.flow.first

/** Suspends until the camera state is connected and returns that state. */
internal suspend fun awaitConnected() = GoProController.state.first(::isConnected)
