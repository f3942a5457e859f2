/*
 * Runs under Robolectric and checks that ApiHelper's factory and setter calls build the platform
 * objects with the values given: a WindowInsets builder, a builder copied from insets, an insets
 * animation, touch delegate info and the editor's content MIME types.
 */
package androidx.tracing

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiHelperTest {
    @Test
    fun outlinedCallsBuildThePlatformObjects() {
        val insets = ApiHelper.createWindowInsetsBuilder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build()
        assertEquals(Insets.of(0, 24, 0, 0), insets.getInsets(WindowInsets.Type.statusBars()))
        // The copied builder keeps the 24-pixel top inset of the source.
        val copy = ApiHelper.createWindowInsetsBuilder(insets).build()
        assertEquals(24, copy.getInsets(WindowInsets.Type.statusBars()).top)

        val interpolator = LinearInterpolator()
        val animation = ApiHelper.createWindowInsetsAnimation(WindowInsets.Type.ime(), interpolator, 300)
        assertEquals(WindowInsets.Type.ime(), animation.typeMask)
        // assertSame shows that the animation keeps the very interpolator it was given.
        assertSame(interpolator, animation.interpolator)
        assertEquals(300, animation.durationMillis)

        val view = View(RuntimeEnvironment.getApplication())
        val info = ApiHelper.createTouchDelegateInfo(mapOf(android.graphics.Region(0, 0, 10, 10) to view))
        assertEquals(1, info.regionCount)

        val mimeTypes = arrayOf("image/png")
        val editorInfo = EditorInfo()
        ApiHelper.setContentMimeTypes(editorInfo, mimeTypes)
        // Changing the array after the call shows up in editorInfo, so the setter keeps the same
        // array rather than a copy.
        mimeTypes[0] = "image/gif"
        assertEquals("image/gif", editorInfo.contentMimeTypes!![0])
    }
}
