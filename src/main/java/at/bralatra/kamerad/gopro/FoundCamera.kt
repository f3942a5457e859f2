package at.bralatra.kamerad.gopro

/** A camera that was found, with its address and name. */
data class FoundCamera(val address: String, val name: String)
