/*
 * Shows a user's statistics on three swipeable pages, one each for flights, hotels and trains,
 * picked by tab buttons or by swiping. onCreate wires the views and pager, then starts
 * StatisticsLoadTask, which fetches the statistics JSON off the main thread. On success the task
 * stores the result in the statistics field, reveals each page whose count is nonzero and runs a
 * one-second animation. Each page view must already sit in the pages array with a PageHolder tag
 * when the task finishes. The toolbar share action captures the whole page as a bitmap.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ValueAnimator;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserStatistics;
import cc.ixraria.android_app.app.util.ShareHelper;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UserStatisticsActivity extends SuperActivity implements View.OnClickListener {

    @InjectView
    Toolbar toolbar;
    @InjectView
    View button_1, button_2, button_3;
    @InjectView
    View whole_page;
    @InjectView
    ImageView tab_icon_1, tab_icon_2, tab_icon_3;
    @InjectView
    TextView indicator_text_1, indicator_text_2, indicator_text_3;
    @InjectView
    LinearLayout indicator_bar;
    @InjectView
    ViewPager pager;

    /**
     * In page order, so index i pairs with page i and with selectedTabIcons[i].
     */
    final int[] tabIcons = new int[]{
            R.drawable.ico_airplane, R.drawable.ico_hotel, R.drawable.ico_train,
    };

    final int[] selectedTabIcons = new int[]{
            R.drawable.ico_airplane_selected, R.drawable.ico_hotel_selected, R.drawable.ico_train_selected,
    };

    /**
     * Null until the load task succeeds.
     */
    UserStatistics statistics = null;
    /**
     * One view per pager page; showStatistics reads each one's tag as a PageHolder, so all three
     * must be set before loading finishes.
     */
    View[] pages = new View[3];

    @Override
    public void onClick(View v) {
        // Buttons 1 to 3 map to pages 0 to 2; any other view id is ignored.
        switch (v.getId()) {
            case R.id.button_1:
                pager.setCurrentItem(0);
                break;
            case R.id.button_2:
                pager.setCurrentItem(1);
                break;
            case R.id.button_3:
                pager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Holds the injected views of one statistics page; showStatistics gets it back from the page
     * view's tag.
     */
    static class PageHolder {
        @InjectView
        View page_container;
        @InjectView
        TextView progress_description;
        @InjectView
        TextView percentage;
        @InjectView
        ProgressBar progress;
        @InjectView
        View frame1, frame2, frame3, frame4, frame5, frame6;
        @InjectView
        View page_frame;

        /**
         * Makes a hidden key/value row visible and sets the key and value text views found by id
         * inside that row.
         */
        void fillRow(View frame, String key, String value) {
            frame.setVisibility(View.VISIBLE);

            ((TextView)frame.findViewById(R.id.key)).setText(key);
            ((TextView)frame.findViewById(R.id.value)).setText(value);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_statistics);
        ViewInjector.injectActivity(this);
        MobclickAgent.onEvent(this, "UserStatisticsActivity");
        setupToolbar(toolbar);

        button_1.setOnClickListener(this);
        button_2.setOnClickListener(this);
        button_3.setOnClickListener(this);

        // Each indicator's hint serves as a format pattern with one %s, filled here with "0"; a
        // hint of "%s x" would show "0 x".
        indicator_text_1.setText(String.format(indicator_text_1.getHint().toString(), "0"));
        indicator_text_2.setText(String.format(indicator_text_2.getHint().toString(), "0"));
        indicator_text_3.setText(String.format(indicator_text_3.getHint().toString(), "0"));

        pager.setOnPageChangeListener(new UserStatisticsPageListener(this));
        // With three pages, a limit of 3 keeps every page alive once created, so the views in
        // pages are not torn down by swiping.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new UserStatisticsPagerAdapter(this));

        new StatisticsLoadTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.user_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_share:
                // The drawing cache is turned on just long enough to copy its bitmap, and the copy
                // is what gets shared.
                whole_page.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap (whole_page.getDrawingCache());
                whole_page.setDrawingCacheEnabled(false);
                ShareHelper.shareImage(this, bitmap);
                return true;

            // 如果我们不能处理该 MenuItem，这里继续调用父类去处理
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session and page tracking are paired: resume and page start here, pause and
        // page end in onPause, both under the local class name.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(getLocalClassName());
    }

    /**
     * Records any failure from doInBackground in exception, which showStatistics checks instead of
     * testing the result for null.
     */
    class StatisticsLoadTask extends AsyncTask<Void, Void, UserStatistics> {
        final UserStatisticsActivity activity = UserStatisticsActivity.this;
        Exception exception;

        @Override
        protected UserStatistics doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                // Only the fixed base URL passes through ApiHelper.rewrite; the query is appended
                // after it, with the username URL-encoded as UTF-8 and the api key added as is.
                URL url = new URL(ApiHelper.rewrite("https://tripstats.example/trip/user_stat/?version=1.4.1&platform=android") +
                        String.format("&username=%s&api_key=%s",
                                URLEncoder.encode(username, "utf-8"), apiKey));
                urlConnection = (HttpURLConnection)url.openConnection();
                int status = urlConnection.getResponseCode();

                // Any status other than 200 becomes an exception, so it takes the same path as
                // network and parse failures.
                if (status != 200)
                    throw new RuntimeException("http status " + status);

                InputStream inputStream = urlConnection.getInputStream();
                // The whole body is read into a string with Guava's CharStreams and then parsed
                // into UserStatistics.
                return JsonTypedObject.fromJson(
                        com.google.common.io.CharStreams.toString(new InputStreamReader(inputStream)), UserStatistics.class);

            } catch (Exception e) {
                // Every failure is reported, recorded for showStatistics and ends in a null
                // return; the connection is still disconnected in finally.
                IxrariaApp.reportError(this, e);
                exception = e;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserStatistics status) {
            showStatistics(status);
        }

        protected void showStatistics(UserStatistics statistics) {
            // On failure only a toast is shown; the statistics field keeps its old value and no
            // page is revealed.
            if (exception != null) {
                Toast.makeText(UserStatisticsActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            } else {
                UserStatisticsActivity.this.statistics = statistics;

                // A page is shown only when its count is nonzero: its frame height becomes
                // WRAP_CONTENT and its container visible. A zero count leaves that page's layout
                // as inflated.
                if (statistics.status.flighttrip_count != 0) {
                    PageHolder pageHolder = (PageHolder)pages[0].getTag();
                    pageHolder.page_frame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pageHolder.page_container.setVisibility(View.VISIBLE);
                }
                if (statistics.status.hotelstay_count != 0) {
                    PageHolder pageHolder = (PageHolder)pages[1].getTag();
                    pageHolder.page_frame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pageHolder.page_container.setVisibility(View.VISIBLE);
                }
                // Unlike the other two counts, train_count passes through Integer.valueOf before
                // the comparison.
                if (Integer.valueOf(statistics.status.train_count) != 0) {
                    PageHolder pageHolder = (PageHolder)pages[2].getTag();
                    pageHolder.page_frame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pageHolder.page_container.setVisibility(View.VISIBLE);
                }

                // Animates a fraction from 0 to 1 over 1000 ms, slowing toward the end; the update
                // listener is given this task, through which the activity and its statistics are
                // reachable.
                ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new UserStatisticsAnimationListener(this));
                animator.setDuration(1000L);
                animator.start();
            }
        }
    }
}
