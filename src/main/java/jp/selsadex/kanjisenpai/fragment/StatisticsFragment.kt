/*
 * Shows the statistics screen by inflating its layout without attaching it to the container; the
 * code binds no data to it.
 */
package jp.selsadex.kanjisenpai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import jp.selsadex.kanjisenpai.android.R

class StatisticsFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_statistics, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
