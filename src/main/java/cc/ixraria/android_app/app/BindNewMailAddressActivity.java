/*
 * Lets the user pick between binding a Gmail account and another mailbox. Each button opens the
 * matching activity for a result. The first OK result is handed back to this screen's caller
 * unchanged and the screen closes. Any other outcome leaves the user here to choose again.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public class BindNewMailAddressActivity extends SuperActivity implements View.OnClickListener {
    @InjectView Toolbar toolbar;
    @InjectView Button bind_gmail;
    @InjectView Button bind_other_mail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_new_mail_address);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        bind_gmail.setOnClickListener(this);
        bind_other_mail.setOnClickListener(this);
        // Defaults to canceled, so pressing back reports canceled to the caller.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_gmail:
                // Request codes 0 and 1 are not told apart in onActivityResult; any OK result is
                // forwarded.
                startActivityForResult(new Intent(this, BindGmailActivity.class), 0);
                break;
            case R.id.bind_other_mail:
                startActivityForResult(new Intent(this, BindOtherMailActivity.class), 1);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results keep this screen open with its own result still canceled.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
        // Besides page timing, session analytics are also resumed and paused with this screen.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
        com.umeng.analytics.MobclickAgent.onPause(this);
    }
}
