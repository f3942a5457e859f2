/*
 * Numeric status identifiers, named by what each reports.
 */
package at.bralatra.kamerad.gopro

object GoProStatus {
    const val BUSY = 8
    const val ENCODING = 10
    const val BATTERY_PERCENT = 70
    const val VIDEO_DURATION = 13
}
