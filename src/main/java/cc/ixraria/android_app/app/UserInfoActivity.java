/*
 * Account detail screen that lists the username, nickname, forward address and avatar. The
 * username is filled once in onCreate from the value SuperActivity read, while onResume rereads
 * the preferences for the other fields. A profile load task starts only while userprofile_ver is
 * below 1. showForwardAddr offers to add the address to contacts or copy it.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public class UserInfoActivity extends SuperActivity {

    @InjectView ImageView field_avatar;
    @InjectView TextView field_nickname;
    @InjectView TextView field_forward_addr;
    @InjectView TextView field_username;
    @InjectView Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ViewInjector.injectActivity(this);

        setSupportActionBar(toolbar);

        // Set only here and not refreshed in onResume.
        field_username.setText(username);

        if (preferences.getInt("userprofile_ver", 0) < 1) {
            new LoadUserInfoTask(this, username, apiKey, preferences
                    ).execute();
        }
    }

    @Override
    public void changeAvatar(View v) {
        startActivity(new Intent(this, AvatarPickerActivity.class));
    }

    public void showForwardAddr(View v) {
        // Null when no address is stored; it is passed as is to the content string and to the
        // listener.
        String forwardAddr = preferences.getString("forward_addr", null);
        new MaterialDialog.Builder(this)
                .title(R.string.forward_addr_dialog_title)
                .content(Html.fromHtml(
                        getString(R.string.forward_addr_dialog_content, forwardAddr))
                )
                .positiveText(R.string.forward_addr_dialog_add_to_contacts)
                .negativeText(R.string.forward_addr_dialog_copy)
                .callback(new ForwardAddressActionListener(this, forwardAddr))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item goes to SuperActivity, so the home arrow still acts as back.
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getLocalClassName());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing screen name shows the placeholder string instead.
        field_nickname.setText(preferences.getString("screen_name", getString(R.string.nickname_missing)));

        String url = preferences.getString("avatar", null);
        // Without a URL the layout's own avatar image stays.
        if (url != null) {
            IxrariaApp.instance.loadImage(url, field_avatar,
                    R.drawable.portrait_statistics);
        }

        String addr = preferences.getString("forward_addr", null);
        // The field keeps its layout text when no address is stored.
        if (addr != null) {
            field_forward_addr.setText(addr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(getLocalClassName());
    }


}
