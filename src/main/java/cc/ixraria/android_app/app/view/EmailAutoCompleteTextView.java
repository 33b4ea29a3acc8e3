/*
 * An email field that suggests a domain once the user types an '@'. Filtering looks only at the
 * part from the first '@' on, so the adapter matches the typed domain start against the suffix
 * list. The rows and the chosen text both put back the local part before the '@'. Focus gain
 * reruns the filter through AutoCompleteFocusListener.
 */
package cc.ixraria.android_app.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.ixraria.android_app.app.R;

public class EmailAutoCompleteTextView extends com.rengwuxian.materialedittext.MaterialAutoCompleteTextView {

    /**
     * Default domain suffixes. Each starts with '@' because filtering is given the text from the
     * '@' on.
     */
    private String[] suffixes = new String[]{
            "@163.com", "@126.com", "@qq.com", "@vip.qq.com", "@foxmail.com",
            "@gmail.com", "@yahoo.com", "@yahoo.cn",
            "@hotmail.com", "@live.com", "@live.cn", "@outlook.com", "@msn.com", "@msn.cn", "@aliyun.com",
            "@sina.com", "@sina.cn", "@3g.sina.cn", "@sohu.com",
            "@vip.163.com", "@vip.sina.com", "@vip.sohu.com",
            "@icloud.com", "@me.com", "@139.com", "@189.cn",
            "@tom.com", "@sogou.com", "@mail.com"};

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        setUp(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    public void setAdapterString(String[] adapters) {
        // A null or empty array is ignored, and the current list and adapter stay.
        if (adapters != null && adapters.length > 0) {
            suffixes = adapters;
            setAdapter(new SuffixAdapter(getContext(), R.layout.auto_complete_item, suffixes));
        }
    }

    private void setUp(Context context) {
        ArrayAdapter<String> adapter = new SuffixAdapter(context, R.layout.auto_complete_item, suffixes);
        setAdapter(adapter);
        // Suggestions start only after two characters have been typed.
        setThreshold(2);
        setOnFocusChangeListener(new AutoCompleteFocusListener(this));
    }

    @Override
    public void setFloatingLabelFraction(float fraction) {
        super.setFloatingLabelFraction(fraction);
    }

    @Override
    protected void replaceText(java.lang.CharSequence text) {
        String mb = getText().toString();
        int pos = mb.indexOf("@");
        if (pos != -1) mb = mb.substring(0, pos);
        text = mb + text;
        super.replaceText(text);
    }

    @Override
    protected void performFiltering(java.lang.CharSequence csTemp, int keyCode) {
        String sTemp = csTemp.toString();
        int position = sTemp.indexOf("@");
        // Without an '@' there is nothing to match, so any open list is closed and the filter is
        // skipped.
        if (position == -1) {
            dismissDropDown();
            return;
        }
        // Example: "bob@gm" is filtered as "@gm", which prefix-matches suffixes such as
        // "@gmail.com".
        sTemp = sTemp.substring(position);
        super.performFiltering(sTemp, keyCode);
    }

    private class SuffixAdapter extends ArrayAdapter<String> {

        public SuffixAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast needs the item layout's root to be a TextView.
            TextView v = (TextView) super.getView(position, convertView, parent);
            String mb = EmailAutoCompleteTextView.this.getText().toString();
            int index = mb.indexOf("@");
            if (index != -1) mb = mb.substring(0, index);
            // The row shows the full address, local part plus suffix. The stored item stays just
            // the suffix.
            v.setText(mb + v.getText());
            return v;
        }
    }

}
