/*
 * Follows a pull on the list by moving the empty view's contents vertically, using the reported
 * value directly as the translation. The end of a pull does nothing.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.view.PullToLoadMoreListView;

class ItineraryDetailScrollListener implements PullToLoadMoreListView.PullListener {
    final ItineraryDetailFragment fragment;

    ItineraryDetailScrollListener(ItineraryDetailFragment host) {
        fragment = host;
    }

    @Override
    public void onPullEnd() {}

    @Override
    public void onPull(float percentage) {
        com.nineoldandroids.view.ViewHelper.setTranslationY(fragment.empty_view_contents, percentage);
    }
}
