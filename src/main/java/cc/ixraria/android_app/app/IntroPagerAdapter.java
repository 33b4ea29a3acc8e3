/*
 * Supplies the three intro pages, each inflated from one layout with its picture and dot taken
 * from imageIds and dotIds by position. The page view itself is the pager's key object, so
 * isViewFromObject compares by identity.
 */
package cc.ixraria.android_app.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.io.Closeables;

import java.io.InputStream;

class IntroPagerAdapter extends PagerAdapter {
    final IntroActivity activity;
    final int[] imageIds;
    final int[] dotIds;

    IntroPagerAdapter(IntroActivity owner, int[] images, int[] dots) {
        activity = owner;
        imageIds = images;
        dotIds = dots;
    }

    @Override
    public int getCount() {
        // This count is fixed, so imageIds and dotIds need at least three entries.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public View createPage(ViewGroup parent, int position) {
        View page = activity.getLayoutInflater().inflate(R.layout.activity_intro_page, parent, false);

        // The picture is decoded anew on every instantiation, and the stream is closed right after
        // decoding.
        InputStream stream = activity.getResources().openRawResource(imageIds[position]);
        Bitmap image = BitmapFactory.decodeStream(stream);
        Closeables.closeQuietly(stream);
        ((ImageView) page.findViewById(R.id.image)).setImageBitmap(image);
        ((ImageView) page.findViewById(R.id.guide_dot)).setImageResource(dotIds[position]);
        parent.addView(page);

        // Only the last page gets the activity as its click listener, so only that page reacts to
        // taps.
        if (position == getCount() - 1) {
            page.setOnClickListener(activity);
        }

        return page;
    }
}
