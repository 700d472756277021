// Stand-in for the data-binding runtime's DataBindingUtil (not served): inflates a layout and has
// the app's mapper make its binding.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper mapper = new DataBinderMapperImpl();

    /** The app sets no default component, so there is none. */
    public static DataBindingComponent getDefaultComponent() {
        return null;
    }

    public static ViewDataBinding inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        // The library inflates attached and binds the added views; this stub inflates detached and
        // then adds the view.
        View view = inflater.inflate(layoutId, parent, false);
        if (attachToParent) parent.addView(view);
        return bind(bindingComponent, view, layoutId);
    }

    static ViewDataBinding bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        return mapper.getDataBinder(bindingComponent, root, layoutId);
    }
}
