package at.bralatra.kamerad.gopro

/** A GoPro we have paired with. */
data class PairedCamera(val address: String, val name: String)
