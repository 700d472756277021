package jp.selsadex.kanjisenpai.schedule

import jp.selsadex.kanjisenpai.db.RescheduleReview
import kotlin.math.min

internal object PhaseClamp {
    /**
     * SKIP (3) maps to REVIEW (2), the last slot of the per-phase quotas and dates.
     */
    fun clampedPhase(r: RescheduleReview): Int {
        return min(r.phase, 2)
    }
}
