package at.bralatra.kamerad.gopro

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/**
 * Write one command packet and return its response, or an error if it is not
 * answered in time or the camera rejects it.
 */
internal suspend fun CoroutineScope.sendCommandBlock(
    ble: GoProBle,
    command: ByteArray,
    commandId: Int,
): TlvResponse {
    // Register for the reply before writing so it cannot be missed; UNDISPATCHED
    // subscribes to the flow before the write below.
    val reply = async(start = CoroutineStart.UNDISPATCHED) {
        // Replies for other command ids are skipped; only the first match is taken.
        GoProController.commandResponses.first { it.id == commandId }
    }
    ble.write(GoProUuids.COMMAND, command)
    // Throws TimeoutCancellationException if no matching reply arrives within 5 s.
    val response = withTimeout(5.seconds) { reply.await() }
    // Only status 0 counts as accepted.
    if (response.status != 0) {
        throw IllegalStateException("command rejected (status ${response.status})")
    }
    return response
}
