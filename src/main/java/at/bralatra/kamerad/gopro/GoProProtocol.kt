/*
 * Decodes a length-prefixed model name from a byte payload, judges from that name whether the
 * camera can be woken over BLE, and folds bytes big-endian into a Long.
 */
package at.bralatra.kamerad.gopro

fun parseModelName(payload: ByteArray): String? {
    val versionLength = payload.getOrNull(0)?.toInt()?.and(0xFF) ?: return null
    val modelLength = payload.getOrNull(versionLength + 1)?.toInt()?.and(0xFF) ?: return null
    // Byte 0 gives the version length. For [2, v, v, 4, …] the model length sits at index 3 and
    // the name covers indices 4 to 7.
    val start = versionLength + 2
    val end = start + modelLength
    if (end > payload.size) return null
    return payload.copyOfRange(start, end).decodeToString().trim()
}

fun canWakeOverBle(modelName: String?): Boolean {
    if (modelName == null) return true
    val generation = Regex("HERO(\\d+)").find(modelName)?.groupValues?.get(1)?.toIntOrNull()
    // Unknown or unnumbered models count as wakeable. For example, HERO8 gives false.
    return generation == null || generation >= 9
}

fun ByteArray.toUnsignedInt(): Long = fold(0L) { acc, byte ->
    (acc shl 8) or (byte.toLong() and 0xFF)
}
