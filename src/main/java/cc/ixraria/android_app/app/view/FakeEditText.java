/*
 * A field that looks like a MaterialEditText but cannot be focused, scrolls long text sideways,
 * and tells the system it is not a text editor.
 */
package cc.ixraria.android_app.app.view;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

public class FakeEditText extends MaterialEditText {

    public FakeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setHorizontallyScrolling(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

}
