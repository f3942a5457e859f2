package at.bralatra.kamerad.gopro

/**
 * Decoded response with an id, a status and a payload.
 *
 * The payload is a sequence of `[id][length][value…]` triplets.
 */
class TlvResponse(
    val id: Int,
    val status: Int,
    val payload: ByteArray,
) {
    /** Parse the payload into an id → value-bytes map. */
    fun values(): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArray>()
        var i = 0
        while (i + 2 <= payload.size) {
            val settingId = payload[i].toInt() and 0xFF
            val length = payload[i + 1].toInt() and 0xFF
            val start = i + 2
            // A triplet whose value runs past the end stops parsing, and triplets before it are
            // kept.
            if (start + length > payload.size) break
            // A repeated id keeps the last value.
            result[settingId] = payload.copyOfRange(start, start + length)
            i = start + length
        }
        return result
    }

    companion object {
        fun parse(message: ByteArray): TlvResponse? {
            // Fewer than the id and status bytes yields null, and exactly two bytes gives an empty
            // payload.
            if (message.size < 2) return null
            val id = message[0].toInt() and 0xFF
            val status = message[1].toInt() and 0xFF
            return TlvResponse(id, status, message.copyOfRange(2, message.size))
        }
    }
}
