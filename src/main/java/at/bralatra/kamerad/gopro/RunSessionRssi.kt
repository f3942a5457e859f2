/*
 * Polls the link's RSSI every RSSI_INTERVAL, starting after one interval. It stores the latest
 * reading and the weakest seen; read errors are ignored so polling continues.
 */
package at.bralatra.kamerad.gopro

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal class RunSessionRssi(
    private val ble: GoProBle,
    private val lastRssi: Ref.ObjectRef<Int?>,
    private val weakestRssi: Ref.ObjectRef<Int?>,
) {
    suspend fun run() {
        delay(GoProController.RSSI_INTERVAL)
        while (true) {
            try {
                val rssi = ble.readRssi()
                lastRssi.element = rssi
                // The first reading seeds the minimum; for example, -60, then -72, then -65 leaves
                // -72.
                weakestRssi.element = minOf(weakestRssi.element ?: rssi, rssi)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            delay(GoProController.RSSI_INTERVAL)
        }
    }
}
