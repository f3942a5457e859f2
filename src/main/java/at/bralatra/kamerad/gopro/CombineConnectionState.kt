package at.bralatra.kamerad.gopro

/** Combines paired camera, connect-wanted and off flags into one triple for applyConnectionState. */
internal fun combineConnectionState(camera: PairedCamera?, wanted: Boolean, off: Boolean) = Triple(camera, wanted, off)
