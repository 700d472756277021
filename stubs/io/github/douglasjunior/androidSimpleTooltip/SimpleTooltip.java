// Stand-in for android-simple-tooltip's SimpleTooltip (not served): shows a content layout in a
// PopupWindow below (or above) its anchor view; a touch outside closes it. No overlay is drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class SimpleTooltip {
    private final PopupWindow popup;
    private final View anchorView;
    private final View contentView;
    private final int gravity;
    private final int margin;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        margin = (int) builder.margin;
        contentView = LayoutInflater.from(builder.context).inflate(builder.contentLayout, null);
        int padding = (int) builder.padding;
        contentView.setPadding(padding, padding, padding, padding);
        popup = new PopupWindow(builder.context);
        popup.setContentView(contentView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // 0 turns the window animations off, -1 keeps the default ones
        popup.setAnimationStyle(builder.animated ? -1 : 0);
        if (builder.dismissOnInsideTouch) {
            popup.setTouchInterceptor((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) popup.dismiss();
                return false;
            });
        }
    }

    public void show() {
        int y = margin;
        // Only TOP places the popup above the anchor; any other gravity, including START, END and
        // CENTER that the library supports, shows it below.
        if (gravity == Gravity.TOP) {
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            y = -(anchorView.getHeight() + contentView.getMeasuredHeight() + margin);
        }
        // No arrow is drawn toward the anchor, while the library shows one unless told not to.
        popup.showAsDropDown(anchorView, 0, y);
    }

    public View findViewById(int id) {
        return contentView.findViewById(id);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int contentLayout;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private boolean dismissOnInsideTouch = true;
        private float margin;
        private float padding;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder contentView(int layoutRes) {
            contentLayout = layoutRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        public Builder padding(float padding) {
            this.padding = padding;
            return this;
        }

        /** No overlay is drawn behind the popup, so it is transparent whatever is asked. */
        public Builder transparentOverlay(boolean transparent) {
            return this;
        }

        /**
         * Nothing is checked here; the library's build throws IllegalArgumentException when the
         * context or anchor view is missing.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
