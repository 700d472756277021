/*
 * Finds the binding class for a layout resource id and lists one more mapper for the runtime to
 * search. A layout root tagged "layout/fragment_reschedule_0" gets a
 * FragmentRescheduleBindingImpl. A missing tag or a wrong tag throws, and any layout not
 * registered here returns null.
 */
package jp.selsadex.kanjisenpai.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import jp.selsadex.kanjisenpai.android.reschedule.FragmentRescheduleBindingImpl;

@SuppressWarnings("unchecked")
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local key for the reschedule layout. It must be above zero, because the lookup treats 0 as
   * "not registered".
   */
  private static final int LAYOUT_FRAGMENTRESCHEDULE = 1;

  /**
   * Capacity 1 matches the single layout put in the static block.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(jp.selsadex.kanjisenpai.android.R.layout.fragment_reschedule, LAYOUT_FRAGMENTRESCHEDULE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base adapters mapper as a dependency, so the runtime also searches it for layouts
    // that are not registered here.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for an id that was never put in the static block, so unknown
    // layouts skip to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTRESCHEDULE: {
          // The tag must name this layout with its "_0" suffix. A tagged view with any other value
          // throws instead of binding.
          if ("layout/fragment_reschedule_0".equals(tag)) {
            return new FragmentRescheduleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_reschedule is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The multi-root form only checks that the first root has a tag. Every path that does not
    // throw returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
