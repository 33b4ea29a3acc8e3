/*
 * Opens the navigation drawer from its start edge and reloads the saved avatar into the user icon.
 */
package cc.ixraria.android_app.app;

import android.view.Gravity;
import android.view.View;

class AvatarClickListener implements View.OnClickListener {

	final MainActivity activity;

	AvatarClickListener(MainActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		activity.drawer_layout.openDrawer(Gravity.START);
		// reload avatar
		final String avatar = activity.preferences.getString("avatar", null);
		// With no saved avatar, the current icon is left unchanged.
		if (avatar != null)
			IxrariaApp.instance.loadImage(avatar, activity.usericon,
					R.drawable.portrait_statistics);
	}
}
