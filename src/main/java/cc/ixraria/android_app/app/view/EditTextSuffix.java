package cc.ixraria.android_app.app.view;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class EditTextSuffix extends MaterialEditText {

    String suffix;

    public EditTextSuffix(Context c) {
        super(c);
    }

    public EditTextSuffix(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    public EditTextSuffix(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
    }

    public void setSuffix(String suffix) {
        String text = getText().toString();
        // Assumes the text still ends with the old suffix and strips that many characters before
        // the new one is appended.
        if (this.suffix != null) text = text.substring(0, length() - this.suffix.length());
        this.suffix = suffix;
        setText(text + suffix);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        // A caret collapsed at the very end is moved to just before the suffix, so typing never
        // lands after it. Text that no longer ends with the suffix keeps its caret.
        if (suffix == null || selStart != selEnd || selStart != length() || !getText().toString().endsWith(suffix))
            super.onSelectionChanged(selStart, selEnd);
        else
            setSelection(selStart - suffix.length());
    }

    public String getString() {
        String text = getText().toString();
        return suffix != null && text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }

    public void setString(String value) {
        setText(value + (suffix != null ? suffix : ""));
    }
}
