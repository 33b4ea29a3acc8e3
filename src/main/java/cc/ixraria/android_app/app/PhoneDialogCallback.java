package cc.ixraria.android_app.app;

import android.widget.Toast;

import cc.ixraria.android_app.app.util.ClipboardHelper;

import com.a.a.c_2;
import com.umeng.analytics.MobclickAgent;

class PhoneDialogCallback extends c_2.b_2 {

    final PhoneDialogClickListener owner;

    PhoneDialogCallback(PhoneDialogClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void a(c_2 dialog) {
        MobclickAgent.onEvent(owner.activity, "PhoneNumberCopy");
        ClipboardHelper.copyText(owner.activity, "phone number", owner.phone);
        Toast.makeText(IxrariaApp.instance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void b(c_2 dialog) {
    }

    @Override
    public void c(c_2 dialog) {
        MobclickAgent.onEvent(owner.activity, "PhoneCall");
        owner.activity.startActivity(owner.callIntent);
    }
}
