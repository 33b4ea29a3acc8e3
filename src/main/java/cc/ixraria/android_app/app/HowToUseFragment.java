package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;


public class HowToUseFragment extends SuperFragment {
    SharedPreferences prefs;

    /**
     * Sized for four pages. pageAnimated tracks each page, index for index, so the two arrays must
     * stay the same length.
     */
    View[] pageViews = new View[4];
    boolean[] pageAnimated = new boolean[]{false, false, false, false};

    @InjectView
    ViewPager pager;

    @InjectView
    LinearLayout dots;

    /**
     * Builds a decelerating fade-and-grow for one dot: alpha goes from 0 to 1 and scale from 0.5
     * to 1 on both axes.
     */
    Animator createPopInAnimator(View v) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(v, "alpha", 0.0F, 1.0F);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(v, "scaleX", 0.5F, 1.0F);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(v, "scaleY", 0.5F, 1.0F);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
        set.addListener(new ShowViewOnStartListener(this, v));
        return set;
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment HowToUseFragment.
     */
    public static HowToUseFragment newInstance() {
        return new HowToUseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_to_use, container, false);
        ViewInjector.injectFragment(this, view);
        // The host activity must be a SuperActivity, or this cast throws.
        prefs = ((SuperActivity) getActivity()).preferences;
        final float dotSize = getResources().getDimension(R.dimen.how_to_use_dot_size);
        final float dotWidth = getResources().getDimension(R.dimen.how_to_use_dot_width);
        final float phoneSize = getResources().getDimension(R.dimen.how_to_use_phone_size);

        pager.setAdapter(new HowToUsePagerAdapter(this, inflater, phoneSize));
        // The tag is the same array object, so page views stored in pageViews later can also be
        // reached through the pager.
        pager.setTag(pageViews);
        pager.setOnPageChangeListener(new HowToUsePageListener(this, dotSize, dotWidth, phoneSize));
        // Keeps up to four pages on each side of the current one alive.
        pager.setOffscreenPageLimit(4);
        return view;
    }
}
