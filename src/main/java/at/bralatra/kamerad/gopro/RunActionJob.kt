/*
 * Runs one camera action while holding the controller's lock. It first checks that a camera is
 * paired and not switched off, waking it only when wake is set. It then waits up to 30 seconds for
 * a connection and passes the connected state to action. Failures other than cancellation are
 * logged and shown as a notice, and the lock and actionRunning are always reset.
 */
package at.bralatra.kamerad.gopro

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal class RunActionJob(
    private val wake: Boolean,
    private val action: suspend (CameraState.Connected) -> Unit,
    private val name: String,
) {
    suspend fun run() {
        GoProController.acquire()
        try {
            try {
                if (GoProController._pairedCamera.value == null) {
                    GoProController._notices.emit(
                        GoProController.Notice("No camera paired", "Pair it in the Kamerad app", true)
                    )
                    return
                }
                if (GoProController.switchedOff.value) {
                    // Without wake, a switched-off camera ends the job silently, with no notice.
                    if (!wake) return
                    GoProController.setSwitchedOff(false)
                }
                // TimeoutCancellationException is caught here so it becomes a notice instead of
                // reaching the rethrow below; a non-Connected result fails the cast and is
                // reported as a camera error.
                val connected = try {
                    withTimeout(30.seconds) { GoProController.connectedCamera() } as CameraState.Connected
                } catch (e: TimeoutCancellationException) {
                    GoProController._notices.emit(
                        GoProController.Notice("Camera not found", "Is it switched on?", true)
                    )
                    return
                }
                action(connected)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("Kamerad", "$name failed", e)
                EventLog.add("$name failed: ${e.message}")
                GoProController._notices.emit(GoProController.Notice("Camera error", e.message, true))
            }
        } finally {
            GoProController.release()
            GoProController.actionRunning.set(false)
        }
    }
}
