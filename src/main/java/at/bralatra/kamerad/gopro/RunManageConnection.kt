package at.bralatra.kamerad.gopro

/** Body of init's manageConnection launch. */
internal suspend fun runManageConnection() = GoProController.manageConnection()
