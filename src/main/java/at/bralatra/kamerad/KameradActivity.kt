/*
 * Builds one scrolling screen in code: a status line, four buttons that call into GoProController,
 * and a text view of the event log. Three coroutines on the activity's MainScope copy data into
 * the views and toasts: the paired camera with the controller's state, the EventLog lines, and the
 * controller's notices. onStart and onStop acquire and release the controller's hold in pairs.
 * onDestroy cancels the scope, which stops those collectors.
 */
package at.bralatra.kamerad

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import at.bralatra.kamerad.gopro.EventLog
import at.bralatra.kamerad.gopro.GoProController
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The Kamerad screen: the paired camera and its state, the event log, and a button for each job. */
class KameradActivity : Activity() {
    private val scope = MainScope()
    internal lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before any controller call that scans or connects, because those calls
        // read this context. The application context outlives this activity.
        GoProController.context = applicationContext
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The screen is built whether or not the permissions are granted. When the connect
        // permission is missing, the controller shows it as its own NoPermission state.
        if (permissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) requestPermissions(permissions, 1)

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        status = TextView(this).also(layout::addView)
        fun button(label: String, onClick: () -> Unit) =
            layout.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
        button("Pair") {
            // Pairs with the first camera found within 30 seconds. On timeout the result is null
            // and nothing is paired.
            scope.launch { withTimeoutOrNull(30.seconds) { GoProController.findCameras().first() }?.let(GoProController::pair) }
        }
        button("Record") { GoProController.toggleRecording(announce = true) }
        button("Switch on") { GoProController.switchOn(announce = true) }
        button("Switch off") { GoProController.switchOff(announce = true, detail = "Switched off in Kamerad") }
        val log = TextView(this).also(layout::addView)
        setContentView(ScrollView(this).apply { addView(layout) })

        scope.launch {
            // Redraws the line whenever either the paired camera or the state changes.
            combine(GoProController.pairedCamera, GoProController.state) { camera, state ->
                "${camera?.name ?: "No camera paired"}: $state"
            }.collect { status.text = it }
        }
        scope.launch { EventLog.lines.collect { log.text = it.joinToString("\n") } }
        scope.launch {
            GoProController.notices.collect {
                // The title and the text are joined with ": ". A null text is left out, so only
                // the title shows.
                Toast.makeText(this@KameradActivity, listOfNotNull(it.title, it.text).joinToString(": "), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each onStart adds one holder and the matching onStop removes it, so the link is wanted
        // only while the screen is visible and for the controller's linger after that.
        GoProController.acquire()
    }

    override fun onStop() {
        GoProController.release()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
