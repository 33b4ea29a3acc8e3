/*
 * Opens the bundled about page when clicked by starting the app's web view activity with an
 * implicit action intent whose data is a file inside the packaged assets.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class AboutClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    AboutClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(
                new Intent("cc.ixraria.android_app.app.WebViewActivity.WEB_VIEW",
                Uri.parse("file:///android_asset/about.html")));
    }
}
