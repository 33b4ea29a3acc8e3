/*
 * Reports soft-keyboard visibility changes by comparing the height the layout currently has with
 * the height offered in each new measure pass. A listener set through setKeyboardChangeListener is
 * called from onMeasure before the superclass measures, so getHeight still holds the size from the
 * previous layout.
 */
package cc.ixraria.android_app.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutHandlesKeyboardChange extends LinearLayout {
    public interface KeyboardChangeListener {
        void onKeyboardVisibilityChanged(boolean isVisible);
    }

    KeyboardChangeListener keyboardChangeListener;

    public LinearLayoutHandlesKeyboardChange(Context context) {
        super(context);
    }

    public LinearLayoutHandlesKeyboardChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public LinearLayoutHandlesKeyboardChange(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LinearLayoutHandlesKeyboardChange(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Equal heights produce no call, and the listener may fire on every measure pass while the
        // sizes differ; on the first pass getHeight is zero, so any positive offered height
        // reports false.
        if (this.keyboardChangeListener != null) {
            int allocatedHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int actualHeight = getHeight();

            // A shrinking height means the soft keyboard was shown, a growing one that it was hidden.
            if (actualHeight > allocatedHeight) {
                this.keyboardChangeListener.onKeyboardVisibilityChanged(true);
            } else if (actualHeight < allocatedHeight) {
                this.keyboardChangeListener.onKeyboardVisibilityChanged(false);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setKeyboardChangeListener(KeyboardChangeListener listener) {
        this.keyboardChangeListener = listener;
    }
}
