/*
 * Shares a fixed invitation from settings through ShareHelper.shareText, with title and message
 * read from string resources and the site link appended.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.util.ShareHelper;

class ShareAppClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    ShareAppClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The strings are read through the fragment, so it must be attached when the click
        // arrives.
        ShareHelper.shareText(fragment.getActivity(),
                fragment.getString(R.string.share_app_title),
                fragment.getString(R.string.share_app_message),
                "https://travel.example");
    }
}
