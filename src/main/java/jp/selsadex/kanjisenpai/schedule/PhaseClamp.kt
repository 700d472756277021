package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.RescheduleReview
import kotlin.math.min

internal object PhaseClamp {
    /**
     * Phases above 3 map to 3, the last answer index.
     */
    fun clampedPhase(r: RescheduleReview): Int {
        return min(r.phase, 3)
    }
}
