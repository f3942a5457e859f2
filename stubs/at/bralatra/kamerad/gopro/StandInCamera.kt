/*
 * Simulates one Bluetooth LE camera on Robolectric's Bluetooth shadows: setting inRange to true
 * adds a scan result advertising its service, and setting it to false drops any open link with
 * status 8. When the app connects to this address, attach takes over the connection, keeps the
 * app's callback, and posts the connection only while the camera is in range. Link passes each
 * event on to the app's callback and records which characteristics have notifications enabled.
 * answer reads the byte at index 1 of each write as the id and builds the reply, which send splits
 * into packets of at most 20 bytes. dropLink clears the notification and registration sets.
 */
package at.bralatra.kamerad.gopro

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the camera, a device that is not here: one camera at [address] behind Robolectric's
 * Bluetooth shadows. It answers what is written to it from its own state, in packets the way the
 * camera frames them. Out of reach (or switched off at its own button) it stays silent; a
 * connection wakes it from sleep. A test moves it in and out of reach and makes it busy, the way a
 * person would.
 */
class StandInCamera(val address: String, private val model: String, private val battery: Int) {
    var busy = false
    var asleep = false
        private set
    var recording = false
        private set
    var notifying = setOf<UUID>()
        private set
    var registered = setOf<Int>()
        private set
    private var recordingStart = 0L
    private var gatt: BluetoothGatt? = null
    private lateinit var app: BluetoothGattCallback
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    /** In reach, it advertises the camera service, so the next scan finds it. */
    var inRange = false
        set(value) {
            field = value
            if (value) shadowOf(adapter.bluetoothLeScanner).addScanResult(advertisement()) else dropLink(8)
        }

    init {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(::attach)
    }

    private fun advertisement(): ScanResult {
        val name = model.toByteArray()
        val service = GoProUuids.ADVERTISED_SERVICE.toString().substring(4, 8).toInt(16)
        val record = byteArrayOf(3, 3, service.toByte(), (service shr 8).toByte(), (name.size + 1).toByte(), 9) + name
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0)
    }

    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        app = shadow.gattCallback
        shadow.setGattCallback(Link())
        val service = BluetoothGattService(GoProUuids.ADVERTISED_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        listOf(
            GoProUuids.COMMAND, GoProUuids.COMMAND_RESPONSE, GoProUuids.SETTING,
            GoProUuids.SETTING_RESPONSE, GoProUuids.QUERY, GoProUuids.QUERY_RESPONSE,
        ).forEach { uuid ->
            val characteristic = BluetoothGattCharacteristic(
                uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
            characteristic.addDescriptor(
                BluetoothGattDescriptor(GoProUuids.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE),
            )
            service.addCharacteristic(characteristic)
        }
        shadow.addDiscoverableService(service)
        if (!inRange) return
        Handler(Looper.getMainLooper()).post {
            asleep = false
            this.gatt = gatt
            shadow.notifyConnection(address)
        }
    }

    /** Sees each of the app's calls, forwards it to the app's callback and answers it. */
    private inner class Link : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = notifying + descriptor.characteristic.uuid
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            answer(characteristic.uuid, shadowOf(gatt).latestWrittenBytes)
        }
    }

    private fun answer(uuid: UUID, written: ByteArray) {
        val id = written[1].toInt() and 0xFF
        when (uuid) {
            GoProUuids.SETTING -> send(GoProUuids.SETTING_RESPONSE, byteArrayOf(id.toByte(), 0))
            GoProUuids.QUERY -> {
                val ids = written.drop(2).map { it.toInt() and 0xFF }
                if (id == GoProCommands.QUERY_REGISTER_STATUS) registered = registered + ids
                send(GoProUuids.QUERY_RESPONSE, statusMessage(id, ids))
            }
            GoProUuids.COMMAND -> when (id) {
                GoProCommands.GET_HARDWARE_INFO -> {
                    val version = "1.0".toByteArray()
                    val name = model.toByteArray()
                    send(
                        GoProUuids.COMMAND_RESPONSE,
                        byteArrayOf(id.toByte(), 0, version.size.toByte()) + version + name.size.toByte() + name,
                    )
                }
                GoProCommands.SET_SHUTTER -> if (busy) {
                    send(GoProUuids.COMMAND_RESPONSE, byteArrayOf(id.toByte(), 1))
                } else {
                    recording = written[3].toInt() == 1
                    recordingStart = SystemClock.elapsedRealtime()
                    send(GoProUuids.COMMAND_RESPONSE, byteArrayOf(id.toByte(), 0))
                    val pushed = listOf(GoProStatus.ENCODING, GoProStatus.VIDEO_DURATION).filter { it in registered }
                    send(GoProUuids.QUERY_RESPONSE, statusMessage(GoProCommands.QUERY_STATUS_PUSH, pushed))
                }
                GoProCommands.SLEEP -> {
                    send(GoProUuids.COMMAND_RESPONSE, byteArrayOf(id.toByte(), 0))
                    asleep = true
                    recording = false
                    // Drops the link a moment later, as the camera does once it sleeps.
                    Handler(Looper.getMainLooper()).postDelayed({ dropLink(19) }, 500)
                }
                else -> send(GoProUuids.COMMAND_RESPONSE, byteArrayOf(id.toByte(), 2))
            }
        }
    }

    private fun statusMessage(queryId: Int, ids: List<Int>): ByteArray {
        var message = byteArrayOf(queryId.toByte(), 0)
        for (statusId in ids) {
            val value = when (statusId) {
                GoProStatus.BUSY -> byteArrayOf(if (busy) 1 else 0)
                GoProStatus.ENCODING -> byteArrayOf(if (recording) 1 else 0)
                // The battery level is the constructor's fixed value on every query, while a real
                // camera's level falls as it runs.
                GoProStatus.BATTERY_PERCENT -> byteArrayOf(battery.toByte())
                GoProStatus.VIDEO_DURATION -> {
                    val seconds = if (recording) ((SystemClock.elapsedRealtime() - recordingStart) / 1000).toInt() else 0
                    byteArrayOf((seconds shr 24).toByte(), (seconds shr 16).toByte(), (seconds shr 8).toByte(), seconds.toByte())
                }
                else -> continue
            }
            message += byteArrayOf(statusId.toByte(), value.size.toByte()) + value
        }
        return message
    }

    /** Sends a message on a characteristic whose notifications are on, in packets of at most 20 bytes. */
    private fun send(uuid: UUID, message: ByteArray) {
        val gatt = gatt ?: return
        if (uuid !in notifying) return
        val characteristic = gatt.services.first().getCharacteristic(uuid)
        var header = if (message.size < 32) byteArrayOf(message.size.toByte())
        else byteArrayOf((0x20 or (message.size shr 8)).toByte(), message.size.toByte())
        message.asList().chunked(20 - header.size).forEach { part ->
            app.onCharacteristicChanged(gatt, characteristic, header + part.toByteArray())
            header = byteArrayOf(0x80.toByte())
        }
    }

    private fun dropLink(status: Int) {
        val gatt = gatt ?: return
        this.gatt = null
        notifying = emptySet()
        registered = emptySet()
        app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
    }
}
