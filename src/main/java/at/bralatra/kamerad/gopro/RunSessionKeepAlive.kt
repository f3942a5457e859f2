/*
 * Sends the keep-alive command every KEEP_ALIVE_INTERVAL, starting after one full interval, until
 * the coroutine is cancelled.
 */
package at.bralatra.kamerad.gopro

import kotlinx.coroutines.delay

internal class RunSessionKeepAlive(private val ble: GoProBle) {
    suspend fun run() {
        delay(GoProController.KEEP_ALIVE_INTERVAL)
        while (true) {
            ble.write(GoProUuids.SETTING, GoProCommands.KEEP_ALIVE)
            delay(GoProController.KEEP_ALIVE_INTERVAL)
        }
    }
}
