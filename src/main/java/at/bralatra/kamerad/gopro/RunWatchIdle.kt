package at.bralatra.kamerad.gopro

/** Body of init's watchIdle launch. */
internal suspend fun runWatchIdle() = GoProController.watchIdle()
