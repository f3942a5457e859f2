/*
 * Routes each notification chunk by UUID: command-response and query-response chunks each feed
 * their own accumulator, and other UUIDs are dropped.
 */
package at.bralatra.kamerad.gopro

import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class RunSessionPacketCollector(
    private val commandPackets: PacketAccumulator,
    private val queryPackets: PacketAccumulator,
) : FlowCollector<Pair<UUID, ByteArray>> {
    override suspend fun emit(value: Pair<UUID, ByteArray>) {
        val (uuid, chunk) = value
        if (uuid == GoProUuids.COMMAND_RESPONSE) {
            // A null from accept ends handling of this chunk; responses that fail to parse are
            // also dropped.
            val msg = commandPackets.accept(chunk) ?: return
            TlvResponse.parse(msg)?.let { GoProController.commandResponses.emit(it) }
        } else if (uuid == GoProUuids.QUERY_RESPONSE) {
            val msg = queryPackets.accept(chunk) ?: return
            TlvResponse.parse(msg)?.let { GoProController.onQueryResponse(it) }
        }
    }
}
