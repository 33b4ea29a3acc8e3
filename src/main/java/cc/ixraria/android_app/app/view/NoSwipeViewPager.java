package cc.ixraria.android_app.app.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never intercepts, so a drag over child views is never taken over as a page swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Never handles a touch itself, so a drag that no child consumes does not swipe the page
     * either.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

}
