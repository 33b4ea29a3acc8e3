/*
 * Loads a sized image for display, first from a disk cache and otherwise by download. The
 * constructor builds a size-specific URL and checks its cache file. On a usable hit it displays
 * the bitmap at once and cancels the task; otherwise it calls the onCacheMiss hook. When the task
 * executes, it downloads into the cache file, decodes it, and passes a non-null result to the
 * subclass's display. A cached file counts only if its pixel size equals the requested width and
 * height.
 */
package cc.ixraria.android_app.app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public abstract class ImageLoadTask extends AsyncTask {
    File cacheFile;
    DisplayMetrics displayMetrics;
    int height;
    String url;
    int width;

    protected abstract void display(Bitmap bitmap);

    public ImageLoadTask(Context context, String baseUrl, int width, int height) {
        this(context, baseUrl, width, height, "");
    }

    public ImageLoadTask(Context context, String baseUrl, int width, int height, String suffix) {
        this.displayMetrics = context.getResources().getDisplayMetrics();
        // For width 200, height 100 and the default empty suffix, this appends "@200w_100h_.jpg"
        // to baseUrl.
        this.url = baseUrl + String.format("@%dw_%dh_%s.jpg", width, height, suffix);
        this.width = width;
        this.height = height;
        // The cached image file is named by the hash of its URL
        this.cacheFile = new File(CacheDirs.getDir(context, "image"), Hashing.md5().hashString(this.url, Charset.forName("UTF-8")).toString());
        if (this.cacheFile.exists()) {
            Bitmap cached = decodeCached(this.cacheFile);
            if (cached != null) {
                deliver(cached);
                // Cancelling before execute() means the download in doInBackground does not run if
                // the task is still executed.
                cancel(true);
                return;
            }
            // A file of the wrong size, or one that fails to decode, is treated as a miss. A later
            // fetchBitmap overwrites it.
            onCacheMiss();
            return;
        }
        onCacheMiss();
    }

    // Decodes the file only if it has the requested size
    Bitmap decodeCached(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight without allocating
        // pixels. A file that cannot be decoded does not match a positive requested size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (this.width == options.outWidth && this.height == options.outHeight) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
            if (bitmap != null) {
                // Gives the bitmap the screen's density, so a density mismatch does not rescale it
                // when drawn.
                bitmap.setDensity(this.displayMetrics.densityDpi);
            }
            return bitmap;
        }
        return null;
    }

    protected Bitmap fetchBitmap(Void... params) {
        Bitmap bitmap = null;
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(ApiHelper.rewrite(this.url)).openConnection();
            // Status codes of 400 and above are failures. The body is written to the cache file
            // only for lower codes.
            if (httpURLConnection.getResponseCode() >= 400) {
                throw new RuntimeException("http status " + httpURLConnection.getResponseCode());
            }
            FileOutputStream fileOutputStream = new FileOutputStream(this.cacheFile);
            ByteStreams.copy(httpURLConnection.getInputStream(), fileOutputStream);
            fileOutputStream.close();
            // The written file is decoded, not the stream, so the same size check as for a cache
            // hit applies. A download of the wrong size yields null.
            bitmap = decodeCached(this.cacheFile);
            return bitmap;
        } catch (Exception e) {
            // A failed download removes the partly written file so that it is not taken as a cache
            // hit later.
            this.cacheFile.delete();
            Log.d("LoadImageTask", "error", e);
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * This is a subclass hook called from the constructor when no usable cached bitmap exists. It
     * runs before the subclass's own field initializers.
     */
    protected void onCacheMiss() {
    }

    protected void deliver(Bitmap bitmap) {
        if (bitmap != null) {
            display(bitmap);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchBitmap();
    }

    @Override
    protected void onPostExecute(Object obj) {
        deliver((Bitmap) obj);
    }
}
