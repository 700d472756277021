/*
 * Inflates the study toolbar layout and adds no behavior of its own.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.android.R

class StudyToolbarFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.fragment_studytoolbar, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
