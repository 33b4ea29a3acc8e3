/*
 * Drawer toggle for the main activity's toolbar that also refreshes the message count each time
 * the drawer finishes opening.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

class MainDrawerToggle extends ActionBarDrawerToggle {

	final MainActivity activity;

	MainDrawerToggle(MainActivity act, Activity sa, DrawerLayout layout,
					 Toolbar toolbar, int id_open, int id_close) {
		super(sa, layout, toolbar, id_open, id_close);
		activity = act;
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// The base call runs first so the toggle's own open handling still happens.
		super.onDrawerOpened(drawerView);
		activity.updateMessageCount();
	}

}
