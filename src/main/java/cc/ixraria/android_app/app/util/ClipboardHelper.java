/*
 * Two small activity helpers: one puts labelled plain text on the system clipboard in place of
 * what was there, and the other reads the default display's size.
 */
package cc.ixraria.android_app.app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;

public class ClipboardHelper {
    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    // In pixels: x is the width, y the height.
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Display.getSize leaves out some system decoration, so the numbers can be smaller than
        // the physical panel.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
