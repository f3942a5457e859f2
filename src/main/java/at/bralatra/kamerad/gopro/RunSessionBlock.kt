package at.bralatra.kamerad.gopro

import android.os.SystemClock
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * One connected session: link the camera, turn on its notifications, wait until it
 * is ready, start the live status updates, then wait until it disconnects.
 */
internal suspend fun CoroutineScope.runSessionBlock(ble: GoProBle, linkTimeout: Duration) {
    // Packet rebuilders for the notification streams.
    val commandAcc = PacketAccumulator()
    val queryAcc = PacketAccumulator()
    // UNDISPATCHED runs the monitor up to its first suspension before connect is called, so
    // packets that arrive early are not missed.
    launch(start = CoroutineStart.UNDISPATCHED) {
        GoProController.monitorPackets(ble, commandAcc, queryAcc)
    }
    // The flag is cleared only once the camera is ready, so repeated failed attempts log
    // "Connecting" only once.
    if (!GoProController.connectLogged) {
        GoProController.connectLogged = true
        GoProController.event("Connecting to camera")
    }
    val started = SystemClock.elapsedRealtime()
    val linked = ble.connect(linkTimeout) {
        // Link is up; the camera is still starting.
        GoProController._state.value = CameraState.Starting
        GoProController.event("Camera answered (link up) after ${(SystemClock.elapsedRealtime() - started) / 1000.0} s")
    }
    // A link not made within linkTimeout ends the session with this exception.
    if (!linked) throw GoProController.CameraNotAnsweringException()

    // Handshake step 1: turn on notifications.
    GoProController.event("Camera services discovered after ${(SystemClock.elapsedRealtime() - started) / 1000.0} s")
    ble.enableNotifications(GoProUuids.COMMAND_RESPONSE)
    ble.enableNotifications(GoProUuids.SETTING_RESPONSE)
    ble.enableNotifications(GoProUuids.QUERY_RESPONSE)
    // Published only after all three notification streams are enabled.
    GoProController.currentBle = ble

    // Handshake step 2: wait for the camera to be ready, then register for status updates.
    GoProController.awaitCameraReady()
    // The per-session report values are cleared so this session does not reuse values from a
    // previous one.
    GoProController._state.value = CameraState.Connected()
    GoProController.sessionReady = true
    GoProController.connectLogged = false
    GoProController.lastLoggedBattery = null
    GoProController.lastReportedRecording = null
    GoProController.probablyEmpty = null
    GoProController.event("Camera ready after ${(SystemClock.elapsedRealtime() - started) / 1000.0} s")
    ble.write(
        GoProUuids.QUERY,
        GoProCommands.registerStatusUpdates(
            GoProStatus.BUSY, GoProStatus.ENCODING, GoProStatus.VIDEO_DURATION, GoProStatus.BATTERY_PERCENT,
        ),
    )
    launch { GoProController.sessionQueries(ble) }
    // Track the signal strength during the session for the disconnect report.
    var signalBefore: Int? = null
    var weakestSignal: Int? = null
    launch {
        GoProController.watchSignal(ble) { before, weakest ->
            signalBefore = before
            weakestSignal = weakest
        }
    }
    // Suspends until the camera disconnects.
    ble.disconnected.await()
    // Empty unless watchSignal has reported, e.g. ", signal before: -60 dBm, weakest -75 dBm".
    val signal = signalBefore?.let { ", signal before: $it dBm, weakest $weakestSignal dBm" } ?: ""
    GoProController.event(
        "Camera disconnected (${GoProController.describeDisconnect(ble.disconnectStatus)}$signal)",
    )
    // Stops the monitor, queries and signal watcher so this scope can complete.
    coroutineContext.cancelChildren()
}
