/*
 * Collects BLE notifications for the whole session through one collector holding both
 * accumulators.
 */
package at.bralatra.kamerad.gopro

internal class RunSessionNotifications(
    private val ble: GoProBle,
    private val commandPackets: PacketAccumulator,
    private val queryPackets: PacketAccumulator,
) {
    suspend fun run() {
        ble.notifications.collect(RunSessionPacketCollector(commandPackets, queryPackets))
    }
}
