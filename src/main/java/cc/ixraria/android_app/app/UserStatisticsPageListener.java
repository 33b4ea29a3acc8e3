/*
 * Keeps the tab strip in step with the three-page statistics pager. While scrolling it slides the
 * indicator bar by a third of its width per page, and on selection it swaps each tab icon between
 * its selected and normal drawable.
 */
package cc.ixraria.android_app.app;

import android.support.v4.view.ViewPager;

class UserStatisticsPageListener implements ViewPager.OnPageChangeListener {

    final UserStatisticsActivity activity;

    UserStatisticsPageListener(UserStatisticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A negative scrollTo x moves the content right. For example, width 900 at position 1 with
        // offset 0.5 scrolls to -450.
        activity.indicator_bar.scrollTo(-(int) ((position + positionOffset) * activity.indicator_bar.getMeasuredWidth() / 3), 0);
    }

    @Override
    public void onPageSelected(int position) {
        // Each tab reads its own slot in both icon arrays, so the arrays must hold at least three
        // entries in tab order.
        activity.tab_icon_1.setImageResource((position == 0 ? activity.selectedTabIcons : activity.tabIcons)[0]);
        activity.tab_icon_2.setImageResource((position == 1 ? activity.selectedTabIcons : activity.tabIcons)[1]);
        activity.tab_icon_3.setImageResource((position == 2 ? activity.selectedTabIcons : activity.tabIcons)[2]);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
