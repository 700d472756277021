/*
 * Lets the user pick reschedule parameters held in RescheduleViewModel and apply them. The data
 * binding is created in onCreateView and only later given the view model and this fragment in
 * onActivityCreated. prepareReschedule resets the params and disables saving. launchReschedule
 * normalizes the params and runs reschedule as a long task in the lifecycle scope. It then shows a
 * snackbar and calls onRescheduled on the main activity's nav controller.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import jp.selsadex.kanjisenpai.activity.MainActivity
import jp.selsadex.kanjisenpai.android.R
import jp.selsadex.kanjisenpai.android.reschedule.AbstractFragmentRescheduleBinding as FragmentRescheduleBinding
import jp.selsadex.kanjisenpai.schedule.normalizeParams
import jp.selsadex.kanjisenpai.schedule.onRescheduled
import jp.selsadex.kanjisenpai.schedule.reschedule
import jp.selsadex.kanjisenpai.schedule.runLongTaskFromFragment
import jp.selsadex.kanjisenpai.util.snackbar
import kotlinx.coroutines.launch

class RescheduleFragment : Fragment() {

    /**
     * Assigned in onCreateView; reading it before then throws because it is lateinit.
     */
    private lateinit var binding: FragmentRescheduleBinding

    /**
     * Scoped to this fragment, so the params survive configuration changes.
     */
    private val viewModel: RescheduleViewModel by viewModels()

    fun prepareReschedule() {
        viewModel.initReschedule()
        binding.saveButton.isEnabled = false
        // The binding doesn't observe the view model: show the new params.
        binding.invalidateAll()
        // Applies the invalidation right away instead of on the next frame.
        binding.executePendingBindings()
    }

    /**
     * The snackbar and navigation run only after runLongTaskFromFragment returns, inside this
     * lifecycle-scoped coroutine.
     */
    fun launchReschedule() = lifecycleScope.launch {
        // The normalized params are stored back first, so the task lambda below reads the
        // normalized values.
        viewModel.rescheduleParams = normalizeParams(viewModel.rescheduleParams)
        // Flushes the binding so the screen reflects the normalized params.
        binding.executePendingBindings()
        runLongTaskFromFragment(
            this@RescheduleFragment,
            R.string.in_progress,
            getString(R.string.rescheduling_reviews)
        ) {
            reschedule(viewModel.rescheduleParams)
        }
        snackbar(R.string.rescheduling_done)
        (activity as MainActivity).navController.onRescheduled()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onCreateView runs before onActivityCreated, so the lateinit binding is already set here.
        binding.setViewModel(viewModel)
        binding.setFragment(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRescheduleBinding.inflate(inflater, container, false)
        // Lets the binding observe data using this fragment's lifecycle.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
