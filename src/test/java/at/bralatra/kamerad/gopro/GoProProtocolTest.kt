/*
 * Plain JUnit checks of the protocol helpers: packet reassembly, response parsing, model name
 * parsing, the wake rule, reading bytes as unsigned numbers, and command byte layouts.
 */
package at.bralatra.kamerad.gopro

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GoProProtocolTest {
    /**
     * Takes ints so that values above 0x7F, such as 0xFF, can be written; toByte keeps the low
     * eight bits.
     */
    private fun bytes(vararg values: Int) = values.map(Int::toByte).toByteArray()

    @Test
    fun packetAccumulatorReassemblesEachHeaderKind() {
        val acc = PacketAccumulator()
        // A complete packet returns its payload at once. A partial message returns null until it
        // is finished.
        assertArrayEquals(bytes(1, 2), acc.accept(bytes(0x02, 1, 2)))
        // 13-bit length 3 split over a start and a continuation packet
        assertNull(acc.accept(bytes(0x20, 0x03, 7, 8)))
        assertArrayEquals(bytes(7, 8, 9), acc.accept(bytes(0x80, 9)))
        assertArrayEquals(bytes(5, 6), acc.accept(bytes(0x40, 0x00, 0x02, 5, 6)))
        // a stray continuation is dropped
        assertNull(acc.accept(bytes(0x80, 1)))
        // a new start drops the half message before it
        assertNull(acc.accept(bytes(0x03, 1)))
        assertArrayEquals(bytes(4), acc.accept(bytes(0x01, 4)))
    }

    @Test
    fun tlvResponseParsesIdStatusAndValues() {
        // Gives id 0x93 and status 0. The values hold ids 10 and 70, and 13 is not among them.
        val response = TlvResponse.parse(bytes(0x93, 0, 10, 1, 1, 70, 1, 85, 13, 4, 0))!!
        assertEquals(0x93, response.id)
        assertEquals(0, response.status)
        val values = response.values()
        assertEquals(setOf(10, 70), values.keys)
        assertArrayEquals(bytes(85), values[70])
        // A single byte gives null.
        assertNull(TlvResponse.parse(bytes(1)))
    }

    @Test
    fun modelNameWakeAndNumbers() {
        // The 12 before the name matches its twelve characters. With only four characters after
        // it, the result is null.
        assertEquals("HERO11 Black", parseModelName(bytes(3, 1, 2, 3, 12) + "HERO11 Black".toByteArray()))
        assertNull(parseModelName(bytes(3, 1, 2, 3, 12) + "HERO".toByteArray()))
        assertFalse(canWakeOverBle("HERO8 Black"))
        assertTrue(canWakeOverBle("HERO9 Black"))
        // An unknown model, given as null, counts as able to wake.
        assertTrue(canWakeOverBle(null))
        // Big-endian: 0x01 × 256 + 0x02 = 258. 0xFF reads as 255, not −1.
        assertEquals(258L, bytes(0x01, 0x02).toUnsignedInt())
        assertEquals(0xFFL, bytes(0xFF).toUnsignedInt())
    }

    @Test
    fun commandsCountTheirBytes() {
        // The first byte counts the bytes after it, which is three in each case here.
        assertArrayEquals(bytes(3, 0x53, 1, 2), GoProCommands.registerStatusUpdates(1, 2))
        assertArrayEquals(bytes(3, 1, 1, 1), GoProCommands.shutter(true))
        assertArrayEquals(bytes(3, 1, 1, 0), GoProCommands.shutter(false))
    }
}
