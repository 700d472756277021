package jp.selsadex.kanjisenpai.android.listeners;

/**
 * Reports text changes together with the position it was created for.
 */
public final class PositionTextWatcher implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged {
    final TextChangeCallback listener;
    final int position;

    /**
     * The position is fixed at creation; a watcher reused for another item keeps reporting the old
     * one.
     */
    public PositionTextWatcher(TextChangeCallback listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Forwards the change unaltered, adding only the stored position.
        listener.onPositionTextChanged(position, s, start, before, count);
    }

    /**
     * Receives text changes together with the position of the watcher that caught them.
     */
    public interface TextChangeCallback {
        /**
         * The content of the text field has changed.
         */
        void onPositionTextChanged(int position, CharSequence s, int start, int before, int count);
    }
}
