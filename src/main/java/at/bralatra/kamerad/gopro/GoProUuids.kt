/*
 * Holds the BLE UUIDs: the advertised service, the standard client characteristic configuration
 * descriptor, and six characteristics built by inserting a four-digit ID into one fixed template.
 * The characteristics come in request/response pairs.
 */
package at.bralatra.kamerad.gopro

import java.util.UUID

object GoProUuids {
    val ADVERTISED_SERVICE: UUID     = UUID.fromString("0000fea6-0000-1000-8000-00805f9b34fb")

    private fun buildUuid(id: String) = UUID.fromString("b5f9${id}-aa8d-11e3-9046-0002a5d5c51b")

    val COMMAND: UUID                = buildUuid("0072")
    val COMMAND_RESPONSE: UUID       = buildUuid("0073")
    val SETTING: UUID                = buildUuid("0074")
    val SETTING_RESPONSE: UUID       = buildUuid("0075")
    val QUERY: UUID                  = buildUuid("0076")
    val QUERY_RESPONSE: UUID         = buildUuid("0077")

    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") // needed for notif data
}
