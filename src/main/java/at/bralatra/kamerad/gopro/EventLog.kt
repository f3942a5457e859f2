package at.bralatra.kamerad.gopro

import android.text.format.DateFormat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** What happened with the camera, one line each with the time it was added, for a screen to show. */
object EventLog {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun add(message: String) {
        _lines.update { it + "${DateFormat.format("HH:mm:ss", System.currentTimeMillis())} $message" }
    }
}
