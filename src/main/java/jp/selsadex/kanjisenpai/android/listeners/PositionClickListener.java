package jp.selsadex.kanjisenpai.android.listeners;

import android.view.View;

/**
 * A click listener that forwards each click to a handler together with
 * the position it was created for.
 */
public final class PositionClickListener implements View.OnClickListener {
    final PositionClickHandler listener;
    final int position;

    /**
     * The position is fixed at creation, so a reused view needs a new listener to report its new
     * position.
     */
    public  PositionClickListener(PositionClickHandler listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Passes the stored position rather than one looked up at click time.
        listener.onPositionClick(position, v);
    }

    /**
     * Receives clicks together with the position of the listener that caught them.
     */
    public interface PositionClickHandler {
        /**
         * A view was clicked.
         *
         * @param position The position the listener was created for.
         */
        void onPositionClick(int position, View view);
    }
}
