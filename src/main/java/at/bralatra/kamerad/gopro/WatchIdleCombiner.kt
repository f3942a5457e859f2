package at.bralatra.kamerad.gopro

// Pairs the activity with the idle timeout; the third value is ignored.
internal val watchIdleCombiner: (GoProController.Activity, Int, Int) -> Pair<GoProController.Activity, Int> =
    { activity: GoProController.Activity, timeout: Int, _: Int -> activity to timeout }
