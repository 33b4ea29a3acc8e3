/*
 * Click handler on the how-to-use page that logs a MobclickAgent analytics event, copies the
 * forwarding address to the clipboard under the label "forward address", and shows a short toast
 * naming the copied address. All three steps use the activity of the adapter's fragment.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.Toast;

import cc.ixraria.android_app.app.util.ClipboardHelper;

class CopyForwardAddressListener implements View.OnClickListener {
    final HowToUsePagerAdapter adapter;
    final String address;

    CopyForwardAddressListener(HowToUsePagerAdapter adapter, String address) {
        this.adapter = adapter;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        com.umeng.analytics.MobclickAgent.onEvent(adapter.fragment.getActivity(), "CopyForwardAddressFromHTU");
        ClipboardHelper.copyToClipboard(adapter.fragment.getActivity(),
                "forward address", address);
        Toast.makeText(
                adapter.fragment.getActivity(),
                adapter.fragment.getString(R.string.copied_mail_address_to_clipboard,
                        address), Toast.LENGTH_SHORT).show();
    }
}
