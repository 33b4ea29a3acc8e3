/*
 * Gives the main activity's left drawer a fixed width, converting the dp value to pixels with the
 * current screen's display metrics.
 */
package cc.ixraria.android_app.app;

import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;

class DrawerWidthUpdater implements Runnable {

	final MainActivity activity;

	DrawerWidthUpdater(MainActivity act) {
		activity = act;
	}

	@Override
	public void run() {
		final Resources res = activity.getResources();
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)
			activity.left_drawer.getLayoutParams();
		// 241dp wide
		params.width = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 241, res.getDisplayMetrics());
		// The changed width only takes effect once the params are set back on the view.
		activity.left_drawer.setLayoutParams(params);
	}
}
