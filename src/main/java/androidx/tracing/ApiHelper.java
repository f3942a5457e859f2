package androidx.tracing;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Outlined calls to newer platform APIs, kept in a separate class so that callers avoid
 * class verification failures on OS versions older than the API they were compiled against.
 */
public final class ApiHelper {

  public static WindowInsets.Builder createWindowInsetsBuilder() {
    return new WindowInsets.Builder();
  }

  /**
   * Starts the builder from the values of the given insets rather than from empty insets.
   */
  public static WindowInsets.Builder createWindowInsetsBuilder(WindowInsets insets) {
    return new WindowInsets.Builder(insets);
  }

  /**
   * typeMask takes WindowInsets.Type bit flags; all three arguments pass through unchanged.
   */
  public static WindowInsetsAnimation createWindowInsetsAnimation(
          int typeMask, Interpolator interpolator, long durationMillis) {
    return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
  }

  public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map delegateMap) {
    return new AccessibilityNodeInfo.TouchDelegateInfo(delegateMap);
  }

  public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
    // Stores the caller's array itself, not a copy, so later edits to that array show through this
    // editor info.
    editorInfo.contentMimeTypes = contentMimeTypes;
  }

}
