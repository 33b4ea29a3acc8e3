package cc.ixraria.android_app.app;

import android.support.v4.widget.SwipeRefreshLayout;

import cc.ixraria.android_app.app.task.InstanceProvider;

class BindedMailsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final BindedMailsActivity activity;

    BindedMailsRefreshListener(BindedMailsActivity bindedMailsActivity) {
        activity = bindedMailsActivity;
    }

    @Override
    public void onRefresh() {
        // The spinner is shown at once. Each refresh builds a new InstanceProvider, because an
        // AsyncTask instance can be executed only once.
        activity.swipe_refresh.setRefreshing(true);
        new InstanceProvider(activity, activity.username3, activity.apiKey3).execute(new Void[0]);
    }
}
