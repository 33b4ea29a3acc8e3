/*
 * Reopens the email suggestions when the field regains focus, by rerunning the field's filtering
 * on the text it already holds.
 */
package cc.ixraria.android_app.app.view;

import android.view.View;

class AutoCompleteFocusListener implements View.OnFocusChangeListener {

    final EmailAutoCompleteTextView autoCompleteView;

    AutoCompleteFocusListener(EmailAutoCompleteTextView autoCompleteView) {
        this.autoCompleteView = autoCompleteView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // show the drop-down content when focused
        if (hasFocus) {
            String str = autoCompleteView.getText().toString();
            // Empty text is skipped. Other text goes through whole, with key code 0, and
            // performFiltering itself cuts it at the first '@'.
            if (!"".equals(str))
                autoCompleteView.performFiltering(str, 0);
        }
    }
}
