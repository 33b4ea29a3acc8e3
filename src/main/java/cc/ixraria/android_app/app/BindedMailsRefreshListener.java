package cc.ixraria.android_app.app;

import android.support.v4.widget.SwipeRefreshLayout;


class BindedMailsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final BindedMailsActivity activity;

    BindedMailsRefreshListener(BindedMailsActivity bindedMailsActivity) {
        activity = bindedMailsActivity;
    }

    @Override
    public void onRefresh() {
        // The spinner is shown at once. Each refresh builds a new LoadMailsTask, because an
        // AsyncTask instance can be executed only once.
        activity.swipe_refresh.setRefreshing(true);
        activity.new LoadMailsTask(activity.username, activity.apiKey).execute();
    }
}
