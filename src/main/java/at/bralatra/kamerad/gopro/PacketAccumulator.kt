package at.bralatra.kamerad.gopro

import java.io.ByteArrayOutputStream

/**
 * Reassembles GoPro command/query responses that span multiple BLE notifications.
 *
 * Each notification starts with a header byte:
 *  - `0b000LLLLL`  start of a packet with a 5-bit length
 *  - `0b001LLLLL LLLLLLLL`  start of a packet with a 13-bit length
 *  - `0b010..... LLLLLLLL LLLLLLLL`  start of a packet with a 16-bit length
 *  - `0b1.......`  continuation of the current packet
 *
 * A complete message is the bytes behind the header, concatenated across packets.
 */
class PacketAccumulator {
    private val buffer = ByteArrayOutputStream()
    private var remaining = 0

    /** Feed one notification; returns a complete message once, else null. */
    fun accept(packet: ByteArray): ByteArray? {
        if (packet.isEmpty()) return null
        var offset: Int
        val header = packet[0].toInt() and 0xFF
        if (header and 0x80 != 0) {
            // continuation of a packet still expecting data
            if (remaining <= 0) return null
            offset = 1
        } else {
            // Any start header discards a partly assembled message, so a lost continuation never
            // leaks into the next one.
            buffer.reset()
            when ((header and 0x60) shr 5) {
                0 -> {
                    remaining = header and 0x1F
                    offset = 1
                }
                1 -> {
                    if (packet.size < 2) return null
                    // For example, header 0x21 followed by 0x04 gives (1 shl 8) or 4 = 260 bytes.
                    remaining = ((header and 0x1F) shl 8) or (packet[1].toInt() and 0xFF)
                    offset = 2
                }
                // 16-bit length in the two bytes after the header
                2 -> {
                    if (packet.size < 3) return null
                    remaining = ((packet[1].toInt() and 0xFF) shl 8) or (packet[2].toInt() and 0xFF)
                    offset = 3
                }
                else -> return null
            }
        }
        val payload = packet.copyOfRange(offset.coerceAtMost(packet.size), packet.size)
        buffer.write(payload)
        remaining -= payload.size
        // The whole payload is appended, so bytes past the declared length stay in the message. A
        // zero length completes at once with an empty array.
        return if (remaining <= 0) {
            // Reset to zero so stray continuations are dropped until the next start header.
            remaining = 0
            buffer.toByteArray()
        } else null
    }
}
