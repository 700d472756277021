/*
 * Keeps reschedule settings in a ViewModel: rescheduleParams comes from rescheduleDays at
 * construction, and after changing rescheduleDays, initReschedule must be called again to
 * recompute them.
 */
package jp.selsadex.kanjisenpai.fragment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import jp.selsadex.kanjisenpai.schedule.RescheduleParams
import jp.selsadex.kanjisenpai.schedule.computeParams

class RescheduleViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var rescheduleParams: RescheduleParams
    var rescheduleDays: Int = 30

    init {
        initReschedule()
    }

    fun initReschedule() {
        rescheduleParams = computeParams(rescheduleDays)
    }
}
