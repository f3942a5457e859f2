/*
 * A process-wide object whose init starts two loops, runManageConnection and runWatchIdle, on a
 * main-thread supervisor scope, so a failure in one does not cancel the other. The holder count,
 * the paired camera and the switched-off flag decide whether a session runs. connectLoop keeps
 * retrying a session, and onQueryResponse turns status responses into the state flow and event log
 * lines. The public actions go through startAction, which runs one at a time. context must be set
 * before anything here touches Bluetooth.
 */
package at.bralatra.kamerad.gopro

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps the link to the paired camera while anyone holds it, tracks the camera's state and runs
 * the actions (record, switch on, switch off) against it.
 */
object GoProController {
    /** Set by the start before anything connects. */
    lateinit var context: Context

    /**
     * How long the link stays up after the last release. ConnectionTest checks that it is still
     * connected one second before the end of this time and in Standby one second after it.
     */
    val LINGER = 30.seconds
    val KEEP_ALIVE_INTERVAL = 3.seconds
    val RSSI_INTERVAL = 5.seconds
    private val LINK_TIMEOUT = 20.seconds
    private val RETRY_DELAY = 2.seconds

    internal val _state = MutableStateFlow<CameraState>(CameraState.NotPaired)
    val state: StateFlow<CameraState> = _state
    internal val _pairedCamera = MutableStateFlow<PairedCamera?>(null)
    val pairedCamera: StateFlow<PairedCamera?> = _pairedCamera
    internal val _cameraModel = MutableStateFlow<String?>(null)
    private val _switchedOff = MutableStateFlow(false)
    val switchedOff: StateFlow<Boolean> = _switchedOff
    /**
     * The buffer lets emitters continue while collectors lag, up to 16 notices.
     */
    internal val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 16)
    val notices: SharedFlow<Notice> = _notices
    /**
     * There is no replay or buffer, so a response emitted while no one collects is lost.
     */
    internal val commandResponses = MutableSharedFlow<TlvResponse>()
    /** Minutes without recording before the camera is switched off; 0 or below never. */
    val idleTimeoutMinutes = MutableStateFlow(10)
    /**
     * The number of acquire calls minus the number of release calls.
     */
    private val holders = MutableStateFlow(0)
    /**
     * True while an action runs. compareAndSet in startAction checks and sets it in one step, so
     * two presses cannot both start an action.
     */
    internal val actionRunning = AtomicBoolean(false)

    /**
     * Null outside a session, and sendCommand then fails at once with "Camera not connected".
     */
    internal var currentBle: GoProBle? = null
    internal var sessionReady = false
    internal var connectLogged = false
    internal var recordedSinceOn = false
    /**
     * The fields from here down hold what was last written to the event log, so onQueryResponse
     * logs only changes.
     */
    internal var lastLoggedBattery: Int? = null
    internal var lastReportedRecording: Boolean? = null
    internal var probablyEmpty: Boolean? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    data class Notice(val title: String, val text: String? = null, val error: Boolean = false)

    enum class Activity { RECORDING, BUSY, IDLE, NOT_CONNECTED }

    class CameraNotAnsweringException : Exception("Camera not answering")

    init {
        scope.launch { runManageConnection() }
        scope.launch { runWatchIdle() }
    }

    /** Holds the connection until [release]. */
    fun acquire() = holders.update { it + 1 }

    fun release() = holders.update { it - 1 }

    fun setSwitchedOff(off: Boolean) {
        // Switching on forgets any recording from the previous on period.
        if (!off) recordedSinceOn = false
        _switchedOff.value = off
    }

    /** Cameras that advertise the camera service, as they are found, until collection stops. */
    fun findCameras(): Flow<FoundCamera> = callbackFlow {
        val scanner = context.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // When the scan record has no name, the address is used as the name.
                trySend(FoundCamera(result.device.address, result.scanRecord?.deviceName ?: result.device.address))
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(GoProUuids.ADVERTISED_SERVICE)).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), callback)
        // The scan stops when the collector stops. For example, first() in the screen's Pair
        // button stops it after the first camera.
        awaitClose { scanner.stopScan(callback) }
    }

    fun pair(camera: FoundCamera) {
        // Setting this value feeds the combine in manageConnection.
        _pairedCamera.value = PairedCamera(camera.address, camera.name)
        event("Paired with ${camera.name}")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    internal suspend fun manageConnection() {
        // transformLatest cancels the emission still running for the previous holder count
        // whenever the count changes. onStart makes the flow begin as not wanted.
        val wanted = ManageConnectionMap(holders)
            .transformLatest { emitWantedAfterLinger(it) }
            .onStart { emitNotWanted() }
        // collectLatest cancels the handling of the previous triple as soon as any of the three
        // values changes.
        combine(_pairedCamera, wanted, switchedOff, ::combineConnectionState)
            // A second holder gives the same triple again, which must not restart the session.
            .distinctUntilChanged()
            .collectLatest { applyConnectionState(it) }
    }

    internal suspend fun connectLoop(camera: PairedCamera) {
        while (true) {
            // The permission is checked on every pass, so a permission granted later is picked up
            // within one RETRY_DELAY; ConnectionTest relies on this.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                _state.value = CameraState.NoPermission
            } else {
                _state.value = CameraState.Searching
                val ble = GoProBle(context, camera.address)
                try {
                    // coroutineScope makes the session's child jobs finish or fail together before
                    // finally closes the link.
                    coroutineScope { runSessionBlock(ble, LINK_TIMEOUT) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so collectLatest can stop the loop. Any other
                    // failure ends only this session, and the loop tries again after RETRY_DELAY.
                    throw e
                } catch (e: Exception) {
                    event("Connection ended: ${e.message}")
                } finally {
                    // Clears the shared session fields, so sendCommand reports "Camera not
                    // connected" until they are set again.
                    ble.close()
                    currentBle = null
                    sessionReady = false
                }
            }
            delay(RETRY_DELAY)
        }
    }

    internal suspend fun monitorPackets(ble: GoProBle, commandPackets: PacketAccumulator, queryPackets: PacketAccumulator) =
        RunSessionNotifications(ble, commandPackets, queryPackets).run()

    /** The camera is ready once it answers the hardware info command; its model is kept. */
    internal suspend fun awaitCameraReady() {
        // Tries every second until the camera answers; any failure, a timeout included, just
        // waits.
        while (true) {
            try {
                val info = sendCommand(GoProCommands.GET_HARDWARE_INFO_COMMAND, GoProCommands.GET_HARDWARE_INFO)
                // parseModelName can return null, and the log line then reads "Camera model:
                // null".
                _cameraModel.value = parseModelName(info.payload)
                event("Camera model: ${_cameraModel.value}")
                return
            } catch (e: Exception) {
                // A cancelled session stops here, as delay throws then.
                delay(1.seconds)
            }
        }
    }

    internal fun onQueryResponse(response: TlvResponse) {
        // Only these three response ids carry status values. Other ids are ignored, and so is any
        // response that arrives while the state is not Connected.
        if (response.id != GoProCommands.QUERY_REGISTER_STATUS && response.id != GoProCommands.QUERY_GET_STATUS &&
            response.id != GoProCommands.QUERY_STATUS_PUSH) return
        var connected = _state.value as? CameraState.Connected ?: return
        val values = response.values()
        // A status is applied only when it is present, so a push that carries only the battery
        // leaves busy and recording as they were.
        values[GoProStatus.BUSY]?.let { connected = connected.copy(busy = it.toUnsignedInt() != 0L) }
        values[GoProStatus.ENCODING]?.let { connected = connected.copy(recording = it.toUnsignedInt() != 0L) }
        // For example, a duration of 90 read at time T gives recordingSince = T − 90 000 ms.
        values[GoProStatus.VIDEO_DURATION]?.let {
            connected = connected.copy(recordingSince = System.currentTimeMillis() - it.toUnsignedInt() * 1000)
        }
        // recordingSince is cleared when the camera is not recording, even if a duration came with
        // the response.
        if (!connected.recording) connected = connected.copy(recordingSince = null)
        values[GoProStatus.BATTERY_PERCENT]?.let { connected = connected.copy(batteryPercent = it.toUnsignedInt().toInt()) }
        _state.value = connected
        val battery = connected.batteryPercent
        if (battery != null && battery != lastLoggedBattery) {
            lastLoggedBattery = battery
            event("Battery $battery %")
        }
        // Logged once, at 5 % or below. Nothing here resets probablyEmpty.
        if (battery != null && battery <= 5 && probablyEmpty != true) {
            probablyEmpty = true
            event("Battery probably empty")
        }
        // While lastReportedRecording is null, the first response logs one of the two words.
        if (connected.recording != lastReportedRecording) {
            lastReportedRecording = connected.recording
            event(if (connected.recording) "Recording" else "Not recording")
        }
    }

    internal suspend fun sessionQueries(ble: GoProBle) = RunSessionKeepAlive(ble).run()

    /** Reports the last and the weakest signal strength read during the session. */
    internal suspend fun watchSignal(ble: GoProBle, report: (Int?, Int?) -> Unit) = coroutineScope {
        // The Ref cells let the RSSI job write values that this loop reads.
        val last = Ref.ObjectRef<Int?>()
        val weakest = Ref.ObjectRef<Int?>()
        launch { RunSessionRssi(ble, last, weakest).run() }
        while (true) {
            // Reports every five seconds; each value is null until the RSSI job sets it.
            delay(RSSI_INTERVAL)
            report(last.element, weakest.element)
        }
    }

    internal fun describeDisconnect(status: Int) = when (status) {
        0 -> "closed normally"
        8 -> "link timed out"
        19 -> "closed by the camera"
        22 -> "closed by this phone"
        133 -> "GATT error"
        else -> "status $status"
    }

    internal fun event(message: String) {
        Log.i("Kamerad", message)
        EventLog.add(message)
    }

    internal suspend fun sendCommand(command: ByteArray, commandId: Int): TlvResponse {
        // currentBle is read once here, so the command uses the link that was current when it
        // started.
        val ble = currentBle ?: throw IllegalStateException("Camera not connected")
        return coroutineScope { sendCommandBlock(ble, command, commandId) }
    }

    internal suspend fun setRecording(on: Boolean) = sendCommand(GoProCommands.shutter(on), GoProCommands.SET_SHUTTER)

    internal suspend fun sleepWithRetry() {
        // Makes three tries one second apart, and throws after the third failure.
        repeat(3) {
            try {
                sendCommand(GoProCommands.SLEEP_COMMAND, GoProCommands.SLEEP)
                return
            } catch (e: Exception) {
                event("Sleep command failed: ${e.message}")
                delay(1.seconds)
            }
        }
        throw IllegalStateException("the camera did not go to sleep")
    }

    internal suspend fun switchOffWait() = switchOffBlock()

    internal suspend fun connectedCamera() = awaitConnected()

    internal suspend fun watchIdle() =
        combine(WatchIdleActivityFlow(state), idleTimeoutMinutes, holders, watchIdleCombiner)
            .collectLatest { watchIdleSwitchOff(it) }

    fun toggleRecording(announce: Boolean) = startAction(true, "Toggle recording") { toggleRecording(it, announce) }

    fun switchOn(announce: Boolean) = startAction(true, "Switch on") { switchOnCamera(announce) }

    fun switchOff(announce: Boolean, detail: String) = startAction(false, "Switch off") { switchOffCamera(announce, detail) }

    /** Starts one action unless another one is running. */
    private fun startAction(wake: Boolean, name: String, action: suspend (CameraState.Connected) -> Unit) {
        // A press that comes while another action is running is dropped without a notice.
        if (actionRunning.compareAndSet(false, true)) scope.launch { RunActionJob(wake, action, name).run() }
    }
}
