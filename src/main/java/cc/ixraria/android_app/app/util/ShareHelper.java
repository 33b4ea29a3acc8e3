/*
 * Hands text, a saved bitmap or a resource image to Android's share chooser through ACTION_SEND
 * intents. The title given by the caller, or the activity's title for images, is used both as
 * subject and as the chooser's heading. socialService is a single static instance created when the
 * class loads, shared by every caller.
 */
package cc.ixraria.android_app.app.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * Sharing goes to the system's share chooser. The social service only takes back the sign-on
 * results that the screens hand to it.
 */
public class ShareHelper {
    /**
     * Created once at class load and shared by every screen that hands results to it.
     */
    public static UMSocialService socialService =
            UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);

    // The link follows the text.
    public static void shareText(Activity activity, String title, String text, String url) {
        // createChooser makes the system ask every time, even if the user has set a default app.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text + " " + url), title));
    }

    // The bitmap is saved to the gallery so that other apps can open it.
    public static void shareImage(Activity activity, Bitmap bitmap) {
        String title = activity.getTitle().toString();
        // insertImage keeps a copy in the shared image store, so every image share leaves a
        // picture behind; it returns the new item's content uri as a string.
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, null);
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri)), title));
    }

    // smsText is what a messaging app gets; the image is a resource of this app.
    public static void share(Activity activity, String title, String content, String smsText, String url, int imageRes) {
        // The type is image, yet text, subject and sms_body ride along; the stream is an
        // android.resource uri built from the app's package name and the resource id.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, content + " " + url)
                .putExtra("sms_body", smsText + " " + url)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + activity.getPackageName() + "/" + imageRes)), title));
    }
}
