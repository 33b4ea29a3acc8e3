/*
 * UserStatisticsPagerAdapter attaches this listener to each statistics page's progress bar when
 * the page is first inflated, so only the code sets the bar's value.
 */
package cc.ixraria.android_app.app;

import android.view.MotionEvent;
import android.view.View;

class PageProgressTouchListener implements View.OnTouchListener {

    final UserStatisticsPagerAdapter adapter;

    PageProgressTouchListener(UserStatisticsPagerAdapter adapter) {
        this.adapter = adapter;
    }

    // consumes all touches so the progress bar cannot be changed by the user
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }
}
