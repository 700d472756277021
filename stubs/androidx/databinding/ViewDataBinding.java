// Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding:databinding-runtime,
// not served): the base of a binding class; it maps the tagged views of a layout and schedules and
// runs the binding's executeBindings.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {
    private final View root;
    private boolean pendingRebind;
    private LifecycleOwner lifecycleOwner;
    private final Runnable rebind = () -> {
        synchronized (this) {
            pendingRebind = false;
        }
        executePendingBindings();
    };

    /** The component and the count of observed fields serve nothing here: the app has neither. */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();

    protected abstract void executeBindings();

    /** Runs the pending bindings now, on the calling (main) thread. */
    public void executePendingBindings() {
        if (hasPendingBindings()) executeBindings();
    }

    /** Schedules one run of the pending bindings on the main thread. */
    protected void requestRebind() {
        // Unlike the library, this ignores the lifecycle owner and posts a rebind even while the
        // owner is stopped.
        synchronized (this) {
            if (pendingRebind) return;
            pendingRebind = true;
        }
        new Handler(Looper.getMainLooper()).post(rebind);
    }

    /** Nothing in the app looks a binding up from its root view, so no tag is kept. */
    protected void setRootTag(View view) {
    }

    /** Nothing in the app observes a binding's own properties, so there is no one to tell. */
    public void notifyPropertyChanged(int fieldId) {
    }

    protected static ViewDataBinding inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    /**
     * The views of a bound layout by slot: the root by the number that ends its "layout/..._N" tag,
     * a view tagged "binding_N" in slot N, and any other view by its id in viewsWithIds.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        // The includes argument is ignored, so unlike the library, the views of included layouts
        // are not mapped to their own bindings.
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds,
            boolean isRoot) {
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String) {
            String name = (String) tag;
            if (isRoot && name.startsWith("layout")) {
                index = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
            } else if (name.startsWith("binding_")) {
                index = Integer.parseInt(name.substring("binding_".length()));
            }
        }
        if (index < 0 && viewsWithIds != null) index = viewsWithIds.get(view.getId(), -1);
        if (index >= 0 && bindings[index] == null) bindings[index] = view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    /** A slot of the array, or 0 where there is none. */
    protected static float getFromArray(float[] array, int index) {
        return array == null || index < 0 || index >= array.length ? 0f : array[index];
    }

    /** Sets a slot of the array, if it has that slot. */
    protected static void setTo(float[] array, int index, float value) {
        if (array != null && index >= 0 && index < array.length) array[index] = value;
    }

    /** The text as an int, or the fallback when it isn't one. */
    protected static int parse(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Layouts included in a bound layout; the app's layouts include none. */
    protected static class IncludedLayouts {
    }
}
