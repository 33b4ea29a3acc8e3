/*
 * Lets the user pick a gallery image or take a photo, shows it in a view that can crop it, and
 * uploads a 512×512 crop as the new avatar. onResume opens the chooser while the activity's intent
 * has no data URI. onActivityResult stores the picked URI on that intent, and the following
 * onResume shows the image. The OK menu item starts UploadAvatarTask. It crops when it is built,
 * posts a multipart request in the background and saves the returned avatar URL to preferences.
 * The result stays RESULT_CANCELED unless an upload succeeds.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UploadAvatarResult;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.view.AvatarPickerView;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class AvatarPickerActivity extends SuperActivity {

    @InjectView
    AvatarPickerView source;

    @InjectView
    Toolbar toolbar;

    /**
     * Source of the random bits in each request's multipart boundary.
     */
    SecureRandom random = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_picker);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        // Default result, so leaving by back, or by cancelling the chooser, reports a cancel to
        // the caller.
        setResult(Activity.RESULT_CANCELED);
    }

    // Offers every camera app alongside the gallery picker
    private void startImageChooser() {
        // Camera apps write the full photo to this fixed file on external storage, and
        // onActivityResult rebuilds the same path to read it back.
        Uri outputFileUri =
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "avatar_capture"));

        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera activity, so each camera shows up as its own entry next
        // to the gallery targets.
        for (ResolveInfo res : listCam) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_avatar));
        // EXTRA_INITIAL_INTENTS adds the camera entries to the chooser, which otherwise lists only
        // handlers of the gallery intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()])
        );

        startActivityForResult(chooserIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result code closes the activity and keeps the RESULT_CANCELED set in onCreate.
        if (resultCode == RESULT_OK) {
            final boolean isCamera;
            // A null result intent counts as a camera capture, because the image is then in the
            // fixed file. A non-null intent counts as camera only when its action is
            // ACTION_IMAGE_CAPTURE, so a gallery reply with no action uses its own data URI.
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            // The URI is put on the activity's own intent, and onResume reads it there next, so
            // the chooser is not opened again.
            getIntent().setData(isCamera ?
                            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "avatar_capture")) :
                            data.getData()
            );
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            new UploadAvatarTask().execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
        // No image yet, so the chooser opens. This also happens on the first resume after
        // onCreate.
        if (getIntent().getData() == null) {
            startImageChooser();
        } else {
            source.setVisibility(View.VISIBLE);
            source.setImageURI(getIntent().getData());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    class UploadAvatarTask extends ProgressTask<UploadAvatarResult> {

        /**
         * Field initialisers run when the task is built on the UI thread in onOptionsItemSelected,
         * so the crop is taken from the view's state at the moment OK is pressed.
         */
        Bitmap bitmap = source.createCroppedBitmap(512, 512);

        /**
         * Set when the upload fails. handleUploadResult checks this and not the result.
         */
        Exception error;


        @Override
        protected UploadAvatarResult doInBackground(Void... params) {
            return uploadAvatar(params);
        }

        @Override
        protected void onPostExecute(UploadAvatarResult result) {
            handleUploadResult(result);
        }

        protected UploadAvatarResult uploadAvatar(Void[] params) {
            HttpURLConnection conn = null;
            try {
                // The fixed prefix is followed by 80 random bits in base 32, which is at most 16
                // digits, so the boundary is unlikely to appear inside the JPEG bytes.
                final String boundary = "HokagoTeaTime" + new BigInteger(80, random).toString(32);
                final URL url = new URL(ApiHelper.rewrite("https://tripshare.example/useraccount/avatar/upload/" +
                        "?version=1.4.1&platform=android"));

                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                final DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                // Each text part is a boundary line, a Content-Disposition header, a blank line,
                // then the value and CRLF.
                outStream.writeBytes("--" + boundary + "\r\n");
                outStream.writeBytes("Content-Disposition: form-data; name=\"username\"\r\n");
                outStream.writeBytes("\r\n");
                outStream.writeBytes(username);
                outStream.writeBytes("\r\n");
                outStream.writeBytes("--" + boundary + "\r\n");
                outStream.writeBytes("Content-Disposition: form-data; name=\"api_key\"\r\n");
                outStream.writeBytes("\r\n");
                outStream.writeBytes(apiKey);
                outStream.writeBytes("\r\n");
                outStream.writeBytes("--" + boundary + "\r\n");

                outStream.writeBytes("Content-Disposition: form-data; name=\"avatar\";filename=\"avatar.png\"\r\n");
                outStream.writeBytes("Content-Type: image/jpeg\r\n");
                outStream.writeBytes("\r\n");

                // The encoded image goes to the request and to a local copy at once
                final FileOutputStream fileOutStream = new FileOutputStream(
                        new File(CacheDirs.getImageDir(AvatarPickerActivity.this), "user_avatar")
                );
                try {
                    // JPEG at quality 90. The tee sends the same bytes to the request and to the
                    // cached user_avatar file. Only the file stream is closed here, because the
                    // request still needs its closing boundary.
                    bitmap.compress(
                            Bitmap.CompressFormat.JPEG, 90,
                            new org.apache.commons.io.output.TeeOutputStream(outStream, fileOutStream)
                    );
                } finally {
                    fileOutStream.close();
                }

                outStream.writeBytes("\r\n");

                // The trailing "--" after the boundary ends the multipart body.
                outStream.writeBytes("--" + boundary + "--\r\n");
                outStream.close();
                // getResponseCode waits for the server's reply. A status other than 200 is thrown,
                // so it is caught and stored in error like any I/O failure.
                int status = conn.getResponseCode();
                if (status == 200) {
                    return JsonTypedObject.fromJson(
                            com.google.common.io.CharStreams.toString(
                                    new InputStreamReader(conn.getInputStream())
                            ), UploadAvatarResult.class);
                } else {
                    throw new RuntimeException("http status " + status);
                }
            } catch (Exception e) {
                error = e;
            } finally {
                // The bitmap is recycled on both success and failure, so a task can run only once.
                // A retry builds a new task with a new crop.
                bitmap.recycle();
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Reached only after an exception. The caller relies on error, not on this null.
            return null;
        }

        protected void handleUploadResult(UploadAvatarResult result) {
            // ProgressTask's own post-execute handling runs before the outcome is checked.
            super.onPostExecute(result);
            if (error == null) {
                // On success the URL goes into preferences under "avatar", and the activity closes
                // with RESULT_OK.
                preferences.edit().putString("avatar", result.avatar_url).apply();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // On failure the activity stays open with the image shown, so pressing OK again
                // retries.
                Toast.makeText(
                        IxrariaApp.instance,
                        R.string.network_error,
                        Toast.LENGTH_SHORT
                ).show();
                IxrariaApp.reportError(this, error);
            }
        }
    }
}
