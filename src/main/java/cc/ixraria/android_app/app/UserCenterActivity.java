/*
 * Profile screen that shows the nickname, login email, forward address and avatar from the default
 * preferences. onCreate injects the annotated views and starts a background profile load only
 * while userprofile_ver is below 1. onResume reloads the preferences and redraws the fields, so
 * values stored elsewhere appear when the screen returns. Guest accounts that did not log in
 * through OAuth see a register prompt in place of the nickname.
 */
package cc.ixraria.android_app.app;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import cc.ixraria.android_app.app.ui.CircleBitmapDrawable;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.ClipboardHelper;

public class UserCenterActivity extends SuperActivity {

    @InjectView TextView nickname;
    @InjectView TextView forward_addr;
    @InjectView TextView email;
    @InjectView ImageView usericon;
    @InjectView Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);

        // Must run after setContentView so the @InjectView fields can be found in the inflated
        // layout.
        ViewInjector.injectActivity(this);

        // Unlike setupToolbar, this does not enable an up arrow.
        setSupportActionBar(toolbar);

        // A missing version reads as 0, so a profile that was never loaded starts the task.
        if (preferences.getInt("userprofile_ver", 0) < 1) {
            new LoadUserProfileTask(this, username, apiKey, preferences
                    ).execute();
        }
    }

    /**
     * Copies the text the view currently shows, not the stored preference.
     */
    public void copyForwardAddress(View v) {
        ClipboardHelper.copyToClipboard(this, "forward address",
                forward_addr.getText().toString());
        Toast.makeText(this, getString(R.string.copied_mail_address_to_clipboard,
                forward_addr.getText().toString()), Toast.LENGTH_SHORT
                ).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());

        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Falls back to the value read in onCreate when the key is missing.
        username = preferences.getString("username", username);
        String screenName = preferences.getString("screen_name", null);
        // An empty or missing screen name leaves the previous text in place.
        if (!TextUtils.isEmpty(screenName))
            this.nickname.setText(screenName);

        String addr = preferences.getString("forward_addr", null);
        if (!TextUtils.isEmpty(addr)) {
            this.forward_addr.setText(addr);
        }

        // Guest accounts, whose username ends in @guest.travel.example, show an empty email.
        this.email.setText(
                !username.endsWith("@guest.travel.example") ? username : ""
                );

        TextView forwardAddrInstruction = (TextView) findViewById(R.id.forward_addr_instruction);
        forwardAddrInstruction.setText(
                Html.fromHtml(getString(R.string.forward_addr_instruction)));

        // The guest check runs after the nickname is set, so it overrides any stored screen name.
        if (!preferences.getBoolean("oauth_login", false)
                && username.endsWith("@guest.travel.example")) {
            this.nickname.setText(R.string.click_register);
            this.nickname.setOnClickListener(new GuestRegisterClickListener(this));
        }

        String avatarUrl = preferences.getString("avatar", null);
        if (avatarUrl != null) {
            IxrariaApp.instance.loadImage(avatarUrl, this.usericon,
                    R.drawable.portrait_statistics);
        } else {
            // Without an avatar URL the bundled portrait is drawn in a circle; the cast requires
            // that resource to be a bitmap.
            usericon.setImageDrawable(new CircleBitmapDrawable(
                    (BitmapDrawable) getResources()
                    .getDrawable(R.drawable.portrait_statistics)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
    }

    public void changeNickname(View v) {
        // Inflated with no parent because the dialog hosts it; append leaves the cursor after the
        // current nickname.
        View view = getLayoutInflater()
                .inflate(R.layout.dialog_edit_text, null);
        ((TextView) view.findViewById(R.id.text)).append(
                preferences.getString("screen_name", ""));
        MaterialDialog alertDialog = new MaterialDialog.Builder(this)
                .title(R.string.change_nickname)
                .customView(view, false)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .callback(new NicknameDialogListener(this))
                .build();
        view.findViewById(R.id.text).setOnFocusChangeListener(
                new NicknameDialogFocusListener(this, alertDialog));
        alertDialog.show();
    }

}
