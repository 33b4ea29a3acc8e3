/*
 * Pager adapter for the four how-to-use pages, each inflated from a fixed layout. createPage
 * builds a page, stores it in the fragment's pageViews and adds it to the pager, and destroyItem
 * removes it again. Page 0 runs a one-time entry animation, and page 1 shows the forwarding
 * address from the fragment's preferences with a tap that copies it.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class HowToUsePagerAdapter extends PagerAdapter {
    final HowToUseFragment fragment;
    final LayoutInflater inflater;
    final float translationOffset;
    int[] layoutIds = new int[]{
            R.layout.activity_how_to_use_page_1,
            R.layout.activity_how_to_use_page_2,
            R.layout.activity_how_to_use_page_3,
            R.layout.activity_how_to_use_page_4
    };

    HowToUsePagerAdapter(HowToUseFragment fragment, LayoutInflater inflater, float translationOffset) {
        this.fragment = fragment;
        this.inflater = inflater;
        this.translationOffset = translationOffset;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPage(container, position);
    }

    @Override
    public int getCount() {
        // Fixed at 4 to match the four entries of layoutIds; any position past them would make
        // createPage throw.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works because instantiateItem returns the page view itself as the page's key
        // object.
        return view == object;
    }

    /**
     * Records the page in fragment.pageViews and adds it to parent itself. instantiateItem must not
     * add it again, and destroyItem removes it.
     */
    public View createPage(ViewGroup parent, int position) {
        View view = inflater.inflate(layoutIds[position], parent, false);
        ((TextView) view.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        fragment.pageViews[position] = view;
        if (position == 0) {
            View phone = view.findViewById(R.id.phone);
            // pageAnimated[0] lets the entry animation run only once; later rebuilds of page 0 just
            // show the item.
            if (!fragment.pageAnimated[0]) {
                fragment.pageAnimated[0] = true;
                View item = view.findViewById(R.id.item);
                AnimatorSet animatorSet = new AnimatorSet();
                // The phone moves from translationY = 2 × translationOffset to 0.
                // SlideInViewListener makes it visible when the slide starts.
                Animator itemAnimator = ObjectAnimator.ofFloat(phone, "translationY", translationOffset * 2, 0);
                itemAnimator.addListener(new SlideInViewListener(this, phone));
                // The two animations run one after the other: first the phone slide, then the
                // fragment's pop-in of item, 500 ms each. With the 500 ms start delay, the whole
                // entry takes 1.5 s.
                animatorSet.playSequentially(itemAnimator.setDuration(500),
                        fragment.createPopInAnimator(item).setDuration(500));
                animatorSet.setStartDelay(500);
                animatorSet.start();
            } else {
                view.findViewById(R.id.item).setVisibility(View.VISIBLE);
            }
        }
        if (position == 1) {
            TextView textView = (TextView) view.findViewById(R.id.text);
            // Falls back to the built-in address when no "forward_addr" preference is stored.
            String address = fragment.prefs.getString("forward_addr", "forward@itinerary.example");
            // The string is parsed as HTML, and the movement method set on this same TextView
            // makes any links in it clickable.
            textView.setText(Html.fromHtml(fragment.getString(R.string.how_to_use_2_text, address)));
            textView.setOnClickListener(new CopyForwardAddressListener(this, address));

            ((TextView) view.findViewById(R.id.forward_addr)).setText(address);
        }

        parent.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
