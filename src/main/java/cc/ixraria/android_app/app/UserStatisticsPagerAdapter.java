/*
 * Supplies the three statistics pages to the ViewPager. Each page is inflated into activity.pages,
 * so UserStatisticsAnimationListener can later reach every page's PageHolder through the view tag.
 */
package cc.ixraria.android_app.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cc.ixraria.android_app.app.inject.ViewInjector;

class UserStatisticsPagerAdapter extends PagerAdapter {

    final UserStatisticsActivity activity;

    UserStatisticsPagerAdapter(UserStatisticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return getPageView(container, position);
    }

    public View getPageView(ViewGroup pager, final int page) {
        // Pages are cached in activity.pages, so each page's views and holder are built once per
        // activity.
        if (activity.pages[page] != null) return activity.pages[page];
        // inflateView is given a fresh PageHolder, which the next line reads back from the view's
        // tag.
        activity.pages[page] = ViewInjector.inflateView(activity, pager, R.layout.user_statistics_page, new UserStatisticsActivity.PageHolder());
        ((UserStatisticsActivity.PageHolder) activity.pages[page].getTag()).progress.setOnTouchListener(new PageProgressTouchListener(this));
        pager.addView(activity.pages[page]);
        return activity.pages[page];
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        // Only detaches the view; the instance stays in activity.pages.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Item keys are the page views themselves, as returned by instantiateItem.
        return view == object;
    }
}
