/*
 * Builds GoPro command and query byte arrays, each starting with a length byte that counts the
 * bytes after it, then the command or query id and any parameters.
 */
package at.bralatra.kamerad.gopro

object GoProCommands {
    const val QUERY_REGISTER_STATUS = 0x53
    const val QUERY_GET_STATUS = 0x13
    const val QUERY_STATUS_PUSH = 0x93

    const val GET_HARDWARE_INFO = 0x3C

    const val SET_SHUTTER = 0x01
    const val SLEEP = 0x05

    val GET_HARDWARE_INFO_COMMAND = byteArrayOf(1, GET_HARDWARE_INFO.toByte())

    val KEEP_ALIVE = byteArrayOf(3, 0x5B.toByte(), 1, 0x42.toByte())

    val SLEEP_COMMAND = byteArrayOf(1, SLEEP.toByte())

    /**
     * The length byte is statusIds.size + 1 because it also counts the query id, so two ids a and
     * b give [3, 0x53, a, b].
     */
    fun registerStatusUpdates(vararg statusIds: Int) =
            byteArrayOf((statusIds.size + 1).toByte(), QUERY_REGISTER_STATUS.toByte()) +
                    statusIds.map(Int::toByte).toByteArray()

    /**
     * shutter(true) yields [3, 0x01, 0x01, 1], and false ends with 0.
     */
    fun shutter(on: Boolean) = byteArrayOf(3, SET_SHUTTER.toByte(), 0x01, if (on) 1 else 0)
}
