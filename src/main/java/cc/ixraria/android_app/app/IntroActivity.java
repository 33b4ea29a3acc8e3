/*
 * Start screen that shows a three-page intro pager only on the first launch and then routes the
 * user. The preference intro_animation_enabled is cleared on every start, so later launches go
 * straight to navigateOnStart. On the first launch, that call happens when the close button is
 * tapped. navigateOnStart reads the stored api_key and asks AccountManager for an ixraria.cc
 * account when there is none. Otherwise it launches MainActivity as a fresh task, first loading
 * cached itineraries from disk if memory has none.
 */
package cc.ixraria.android_app.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.task.ItineraryListTask;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.util.ClipboardHelper;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class IntroActivity extends Activity implements View.OnClickListener {
    /**
     * Set when a key exists but launch is not yet allowed; readyToLaunch marks that MainActivity
     * may start right after the cache check.
     */
    boolean waitingForItineraries = false;
    boolean readyToLaunch = false;

    SharedPreferences prefs;
    String apiKey;

    @InjectView
    ViewPager pager;

    @InjectView
    View close;

    void addAccount() {
        Bundle options = new Bundle();
        // The outcome arrives in IntroAccountCallback; passing this activity lets the system show
        // the account sign-in screen over it.
        AccountManager.get(getApplicationContext()).addAccount("ixraria.cc", null, null, options, this,
                new IntroAccountCallback(this), null);
    }

    /**
     * Routing depends on a stored api_key. Without one, an account is requested. With one, the
     * intro views are hidden and MainActivity opens, with the itineraries in memory or on disk.
     */
    void navigateOnStart() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        apiKey = prefs.getString("api_key", null);

        if ("General".equals("Shoufa")) {
            if (apiKey != null) {
                Handler handler = new Handler();
                handler.postDelayed(new IntroNavigateRunnable(this), 1500);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new IntroStartRunnable(this), 1500);
            }
        } else if (apiKey != null) {
            readyToLaunch = true;
        } else {
            addAccount();
        }
        // Order matters: itineraries already in memory win, then the on-disk cache marked by the
        // meta file. If neither yields a list, MainActivity loads it from the server.
        if (apiKey != null) {
            pager.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
            File dir = CacheDirs.getItineraryDir(this);
            File meta = new File(dir, "meta");
            if (IxrariaApp.cachedItineraries != null) {
                // NEW_TASK with CLEAR_TASK drops the intro from the back stack, and the zero
                // transition hides the switch.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                overridePendingTransition(0, 0);
            } else {
                // The disk cache is read only when the meta file exists; a null result leaves the
                // in-memory cache untouched.
                ItineraryList loaded = meta.exists() ? ItineraryListTask.loadFromDisk() : null;
                if (loaded != null) {
                    IxrariaApp.cachedItineraries = loaded;
                }
                if (readyToLaunch) {
                    startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    waitingForItineraries = true;
                }
            }
        }
    }

    void applyStatusBarInset() {
        // The status bar height is looked up by name in the platform resources; a resId of 0 means
        // none was found and the inset stays 0.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int topPadding = 0;
        if (resId > 0) {
            topPadding = getResources().getDimensionPixelSize(resId);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) close.getLayoutParams();
        // On API 19+ the layout draws under the status bar, so the close button is pushed down by
        // the bar's height: a 16px margin and a 48px bar give 64px. Each call adds the height
        // again, so it runs once per onCreate.
        lp.topMargin = topPadding + lp.topMargin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background);

        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(this);

        // API 21+ gets a transparent bar with content laid out beneath it; API 19–20 use the
        // translucent-status flag for a similar effect.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_intro);
        ViewInjector.injectActivity(this);

        pager.setVisibility(View.GONE);
        close.setVisibility(View.GONE);
        // The flag defaults to true and is written false on both branches, so the intro is shown
        // only on the first start.
        if (!sharedPref.getBoolean("intro_animation_enabled", true)) {
            sharedPref.edit().putBoolean("intro_animation_enabled", false).apply();
            navigateOnStart();
        } else {
            sharedPref.edit().putBoolean("intro_animation_enabled", false).apply();
            pager.setVisibility(View.VISIBLE);
            close.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT >= 19) {
                applyStatusBarInset();
            }
            close.setOnClickListener(this);

            Point size = ClipboardHelper.getScreenSize(this);

            int[] imageRes = new int[] {
                    size.x <= 800 && size.y <= 1134 ? R.mipmap.intro_1 : R.mipmap.intro_1_large,
                    size.x <= 800 && size.y <= 1134 ? R.mipmap.intro_2 : R.mipmap.intro_2_large,
                    size.x <= 800 && size.y <= 1134 ? R.mipmap.intro_3 : R.mipmap.intro_3_large
            };
            int[] dots = new int[] {
                    R.drawable.guide_dot_1,
                    R.drawable.guide_dot_2,
                    0
            };

            // A limit of 3 keeps all three pages alive, matching the three entries in each array.
            pager.setOffscreenPageLimit(3);
            pager.setAdapter(new IntroPagerAdapter(this, imageRes, dots));
        }
    }

    @Override
    public void onClick(View v) {
        // close is the only view given this listener, so a tap ends the intro.
        navigateOnStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(getLocalClassName());
    }
}
