/*
 * Wraps one BluetoothGatt connection to the device at one address. connect opens the link and
 * suspends until service discovery succeeds or the timeout passes. After that,
 * enableNotifications, write and readRssi each run as one operation under a mutex, and the
 * matching callback completes the single pending deferred through finish. Characteristic changes
 * go into an unlimited channel that is exposed as notifications. A disconnect completes
 * disconnected and records its status; its deferreds complete only once, and connectLoop makes a
 * new instance for each attempt.
 */
package at.bralatra.kamerad.gopro

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import java.io.IOException
import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The link to one camera over Android's Bluetooth GATT. Android allows one outstanding GATT
 * operation at a time, so each waits for the one before it and completes from its callback.
 */
class GoProBle(private val context: Context, private val address: String) {
    private var gatt: BluetoothGatt? = null
    /**
     * Called from the connection callback as soon as the link is up, before service discovery
     * starts.
     */
    private var onLinkUp: () -> Unit = {}
    /**
     * Only a successful discovery completes this. A failed discovery leaves connect to time out.
     */
    private val servicesDiscovered = CompletableDeferred<Unit>()
    private val operationLock = Mutex()
    /**
     * The deferred of the operation in flight. Only one is live at a time, because operationLock
     * is held from the start of an operation until its completion.
     */
    private var pending: CompletableDeferred<Int>? = null
    /**
     * The channel is unlimited, so trySend from the Bluetooth callback neither suspends nor drops
     * a change.
     */
    private val changes = Channel<Pair<UUID, ByteArray>>(Channel.UNLIMITED)

    /** Every characteristic change as (characteristic uuid, value), buffered while a collector is busy. */
    val notifications: Flow<Pair<UUID, ByteArray>> = changes.receiveAsFlow()
    val disconnected = CompletableDeferred<Unit>()
    /**
     * Stays GATT_SUCCESS until a disconnect arrives, then holds the status that came with it.
     */
    var disconnectStatus = BluetoothGatt.GATT_SUCCESS
        private set

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onLinkUp()
                // Discovery starts here rather than in connect, because services can only be
                // discovered once the link is connected.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                disconnectStatus = status
                disconnected.complete(Unit)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) servicesDiscovered.complete(Unit)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            finish(status, 0)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            finish(status, 0)

        // The RSSI reading becomes the result of the operation; writes complete with 0.
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = finish(status, rssi)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            changes.trySend(characteristic.uuid to value)
        }
    }

    private fun finish(status: Int, value: Int) {
        // Completing a deferred that is already finished has no effect, so a second callback for
        // the same operation changes nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) pending?.complete(value)
        else pending?.completeExceptionally(IOException("GATT operation failed (status $status)"))
    }

    /** Starts one GATT operation once the one before it is done, and returns its callback's value. */
    private suspend fun operation(start: (BluetoothGatt) -> Boolean): Int = operationLock.withLock {
        // Set before the start, as the callback may come before the start returns.
        val result = CompletableDeferred<Int>().also { pending = it }
        // A refused start throws before the await, and withLock releases the lock on either path.
        if (!start(gatt!!)) throw IOException("GATT operation refused")
        result.await()
    }

    /**
     * Searches every discovered service and throws NoSuchElementException if none of them has the
     * characteristic.
     */
    private fun characteristic(uuid: UUID) = gatt!!.services.firstNotNullOf { it.getCharacteristic(uuid) }

    /** True once the services are discovered, false when that has not happened within [timeout]. */
    suspend fun connect(timeout: Duration, onLinkUp: () -> Unit): Boolean {
        this.onLinkUp = onLinkUp
        val manager = context.getSystemService(BluetoothManager::class.java)
        gatt = manager!!.adapter.getRemoteDevice(address)
            .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        // For example, with a 20 s timeout and no discovery callback this returns false, and the
        // GATT handle stays open until close.
        return withTimeoutOrNull(timeout) { servicesDiscovered.await() } != null
    }

    suspend fun enableNotifications(uuid: UUID) {
        val characteristic = characteristic(uuid)
        // Enabling notification locally only routes changes to the callback. The descriptor write
        // below asks the device to send them.
        gatt!!.setCharacteristicNotification(characteristic, true)
        val config = characteristic.getDescriptor(GoProUuids.CLIENT_CHARACTERISTIC_CONFIG)
        operation { it.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS }
    }

    suspend fun write(uuid: UUID, bytes: ByteArray) {
        val characteristic = characteristic(uuid)
        operation {
            it.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                BluetoothStatusCodes.SUCCESS
        }
    }

    /**
     * The result is the signal strength passed to onReadRemoteRssi.
     */
    suspend fun readRssi(): Int = operation { it.readRemoteRssi() }

    fun close() {
        gatt?.close()
    }
}
