/*
 * Drives the signed-in main screen end to end under Robolectric. Each test seeds an in-process
 * store with users, itineraries and invitations, then taps views by their shown text. It checks
 * the screens, the store's records (devices, invitation status, profile fields) and the app's
 * default shared preferences. Taps and checks idle the main looper so posted work lands before
 * assertions. Order matters: the forward-address dialog shown after sign-in is dismissed before
 * tapping pages beneath it, and `server.stop()` before an action makes it end in the network-error
 * toast.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.server.Store;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The main screen's jobs: the drawer and its pages, messages, help and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest extends JobTest {
    /**
     * Runs before every test, so each one has this account; later assertions expect its email as
     * the header nickname and in the feedback URL.
     */
    @Before
    public void createTheAccount() {
        user = store.createUser("li@example.com", PASSWORD);
    }

    SharedPreferences prefs() {
        // The same preferences the app writes, so tests both read its results and seed keys such
        // as `newMessageCount` before an action.
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** A drawer entry, as its onClick="switchFragment" runs it. */
    <T> T page(int entry, Class<T> type) throws Exception {
        // Assumes the main screen is on top; any other activity fails the cast.
        MainActivity main = (MainActivity) host.top();
        main.findViewById(entry).performClick();
        host.follow();
        // `type.cast` throws when the container holds another fragment, so each call also asserts
        // which page the entry opened.
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Taps the shown view with this text, or the nearest clickable view holding it. */
    static void tap(View root, String text) {
        // The match comes from the whole view tree under root; a miss fails the test at once
        // rather than silently tapping nothing.
        View view = AppHost.find(root, text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" shown");
        // Climbs to the first ancestor with a listener, so a tap on a label inside a clickable row
        // reaches the row; it assumes such an ancestor exists.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        // Runs what the click posted, so the next assertion sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Here a tap matches the whole text ("接受" is not "已接受") and is not followed. */
    @Override
    void tap(String text) {
        // Only the top activity's window is searched; dialogs live in their own windows, which is
        // why `tapInDialog` exists.
        tap(host.top().getWindow().getDecorView(), text);
    }

    static Dialog dialog() {
        // Returns the latest dialog even after it was dismissed, so comparing identity shows
        // whether a new one appeared.
        return ShadowDialog.getLatestDialog();
    }

    static void tapInDialog(String text) {
        tap(dialog().getWindow().getDecorView(), text);
    }

    /** Whether the top screen shows the text, once pending work and the next frames have run. */
    boolean shows(String text) {
        // Advancing the clock by 100 ms also runs delayed posts, which a bare `idle()` would leave
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return AppHost.find(host.top().getWindow().getDecorView(), text) != null;
    }

    /** The intent the top screen started last, taken from the host before it would follow it. */
    Intent started() {
        Intent intent = shadowOf(host.top()).getNextStartedActivityForResult().intent;
        // The same start is recorded in both queues; popping only one would leave it for the next
        // caller to return again.
        shadowOf(host.app).getNextStartedActivity();
        return intent;
    }

    /** The implicit intent the top screen started last, handed to the activity that resolves it. */
    Activity openStarted() throws Exception {
        Intent intent = started();
        // Resolves the implicit intent through the package manager; if no activity matches,
        // `resolveActivity` gives null and this line throws.
        ActivityInfo info = host.app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Making the intent explicit lets the host start exactly the activity the system would
        // pick.
        intent.setComponent(new ComponentName(info.packageName, info.name));
        return host.start(intent, null, -1);
    }

    /** A custom activity in the itinerary, days from today at hour o'clock China time. */
    Store.Trip activity(Store.Itinerary it, String name, int days, int hour) {
        // Builds a minute-exact local time in China's zone; for days 2 and hour 15 it yields two
        // days from today at "T15:00:00", the seconds fixed by the pattern.
        String time = LocalDateTime.now(Store.CHINA).plusDays(days).withHour(hour).withMinute(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:00"));
        // Filed under the itinerary's owner and linked by its resource URI, so it appears among
        // that itinerary's activities.
        return store.addTrip(it.owner, "customactivity", it.resourceUri(),
                Map.of("activity_name", name, "activity_time", time));
    }

    void back() throws Exception {
        // Finishing and then following lets the host drop the screen and resume the one beneath,
        // as the back key would.
        host.top().finish();
        host.follow();
    }

    /** The launcher alone in a new task, asking for an account. */
    void assertBackAtTheLauncher() {
        // Stack entry 0 is the task's root, so this checks a fresh task began at the intro screen.
        assertTrue(host.stack.get(0).controller.get() instanceof IntroActivity);
        assertTrue(host.top() instanceof AuthenticatorActivity);
    }

    /** The drawer header's avatar and name open the user center. */
    void openUserCenter() throws Exception {
        MainActivity main = (MainActivity) host.top();
        // Opening without animation makes the header views tappable at once; the tap finds them by
        // the nickname currently shown.
        main.drawer_layout.openDrawer(Gravity.START, false);
        tap(main.nickname.getText().toString());
        host.follow();
    }

    void resume() {
        // Pausing and resuming the top controller reruns its onResume work; the idle lets that
        // work's results reach the views.
        host.stack.get(host.stack.size() - 1).controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- main screen and drawer ----

    @Test
    public void drawerEntriesSwitchPagesAndTheHeaderShowsTheUser() throws Exception {
        // With no nickname set, the header falls back to showing the account's email.
        MainActivity main = signIn();
        assertEquals("li@example.com", main.nickname.getText().toString());

        assertNotNull(page(R.id.sidebar_notification, MessageBoxFragment.class));
        assertEquals("消息", main.getSupportActionBar().getTitle());
        assertNotNull(page(R.id.sidebar_help, HowToUseFragment.class));
        assertNotNull(page(R.id.sidebar_setting, SettingsFragment.class));
        assertEquals("设置", main.getSupportActionBar().getTitle());
        // Back from a drawer page returns to the timeline instead of leaving the activity.
        main.onBackPressed();
        host.follow();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ItineraryDetailFragment);
    }

    @Test
    public void resumeRegistersThePushTokenAndLoadsTheProfile() throws Exception {
        // Sign-in alone turns push on and registers exactly one device with the server.
        MainActivity main = signIn();
        assertTrue(prefs().getBoolean("enable_push", false));
        assertEquals(1, user.devices.size());

        // Changing the nickname only in the store proves the resume reloads the profile into both
        // the header and the cached `screen_name`.
        user.nickname = "小李";
        resume();
        assertEquals("小李", main.nickname.getText().toString());
        assertEquals("小李", prefs().getString("screen_name", null));
    }

    @Test
    public void theForwardAddressDialogShowsOnceAndCopiesOrAddsAContact() throws Exception {
        signIn();
        // The dialog appears right after the first sign-in.
        Dialog shown = dialog();
        assertTrue(shown.isShowing());
        tapInDialog("复制地址");
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.forwardAddr, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second start with the notified flag set shows no new dialog, so the latest one is
        // still the first.
        host.start(new Intent(host.app, MainActivity.class), null, -1);
        assertEquals(shown, dialog());

        // Clearing the flag makes the next start show the dialog again, this time to test its
        // other button.
        prefs().edit().putBoolean("forward_addr_notified", false).apply();
        host.start(new Intent(host.app, MainActivity.class), null, -1);
        tapInDialog("加入通讯录");
        Intent insert = started();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The contact-insert intent carries the address in its "email" extra.
        assertEquals(user.forwardAddr, insert.getStringExtra("email"));
    }

    // ---- home timeline ----

    /** The rows the list shows now, top to bottom. */
    static String rowTitles(ItineraryDetailFragment home) {
        // Joins titles with ';' so a whole order is compared in one assertion, e.g. "a;b;".
        StringBuilder titles = new StringBuilder();
        for (ItineraryDetailFragment.Event event : home.events)
            titles.append(event.title).append(';');
        return titles.toString();
    }

    /** Drags the list down by far more than its pull header, then lets go. */
    static void pullDown(View list) {
        // Every event shares one down time; each move's event time is offset by its y in
        // milliseconds.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 50)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // A second of idling lets the release settle and the past items load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theHomeTimelineGroupsByDayAndShowsPastItemsOnPull() throws Exception {
        // The inbox gets two activities on the same day two days out (15:00, then 09:00) and one
        // three days past; the Shanghai itinerary gets one future and one past activity.
        Store.Itinerary inbox = store.defaultItinerary(user);
        activity(inbox, "游览古镇", 2, 15);
        activity(inbox, "参观博物馆", 2, 9);
        activity(inbox, "早年徒步", -3, 9);
        Store.Itinerary shanghai = store.addItinerary(user, "上海之行", null);
        activity(shanghai, "外滩夜景", 5, 20);
        activity(shanghai, "城隍庙", -1, 10);
        MainActivity main = signIn();
        ItineraryDetailFragment home = (ItineraryDetailFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // The itinerary's row comes before the inbox's activities, which sort by time (09:00
        // before 15:00), and past items are left out.
        assertEquals("上海之行;参观博物馆;游览古镇;", rowTitles(home));
        // `groupIndex` counts within a day's group: 0 for the 09:00 activity, 1 for the 15:00 one.
        assertEquals(0, home.events.get(1).groupIndex);
        assertEquals(1, home.events.get(2).groupIndex);
        assertTrue(shows("参观博物馆") && !shows("早年徒步"));
        assertEquals("下拉查看过去的行程", ((TextView) home.headerView.findViewById(R.id.text)).getText().toString());

        pullDown(home.schedule_list);
        // Only the inbox's past activity is added at the top; the Shanghai itinerary's past
        // activity never becomes a row of its own.
        assertEquals("早年徒步;上海之行;参观博物馆;游览古镇;", rowTitles(home));
    }

    @Test
    public void homeRowsOpenTheirScreensAndRefreshReloadsFromTheServer() throws Exception {
        Store.Itinerary trip = store.addItinerary(user, "上海之行", null);
        Store.Trip museum = activity(store.defaultItinerary(user), "参观博物馆", 2, 9);
        MainActivity main = signIn();

        // The itinerary row opens its detail screen, passing the id as a string extra.
        tap("上海之行");
        host.follow();
        assertTrue(host.top() instanceof ItineraryDetailActivity);
        assertEquals(String.valueOf(trip.id), host.top().getIntent().getStringExtra("id"));
        back();
        tap("参观博物馆");
        host.follow();
        assertTrue(host.top() instanceof EventDetailActivity);
        assertEquals(museum.resourceUri(), host.top().getIntent().getStringExtra("resource_uri"));
        back();

        // Added after the first load, so it can show up only if the refresh refetches from the
        // server.
        activity(store.defaultItinerary(user), "品尝美食", 1, 12);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.follow();
        assertTrue(shows("品尝美食"));
    }

    @Test
    public void aLoadThatEndsBeforeTheSpinnerShowsLeavesItOff() throws Exception {
        MainActivity main = signIn();
        // A full second of idling would run any delayed start of the spinner; the load has already
        // finished, so it must stay off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ItineraryDetailFragment home = (ItineraryDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertFalse(home.swipe_refresh.isRefreshing());
    }

    @Test
    public void aFailedRefreshKeepsTheTimeline() throws Exception {
        store.addItinerary(user, "上海之行", null);
        MainActivity main = signIn();
        // With the server down, the refresh fails.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.follow();
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        ItineraryDetailFragment home = (ItineraryDetailFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Forcing the adapter to re-read its data would expose a list the failure had emptied.
        home.adapter.notifyDataSetChanged();
        assertTrue(shows("上海之行"));
        // A resume retries the load, fails again, and must still keep the rows.
        resume();
        assertTrue(shows("上海之行"));
    }

    // ---- unread-message badge ----

    @Test
    public void theBadgeCountsMessagesThatArrivedSinceTheBoxWasRead() throws Exception {
        // The invitation comes from another user's itinerary, as a real invite would.
        Store.User wang = store.createUser("wang@example.com", "secret2");
        Store.Itinerary trip = store.addItinerary(wang, "上海之行", null);
        MainActivity main = signIn();
        assertEquals(View.GONE, main.message_count.getVisibility());

        // Once invited, the resume refetches messages and the badge counts the one new message.
        store.invite(wang, user, trip, null);
        resume();
        assertEquals(View.VISIBLE, main.message_count.getVisibility());
        assertEquals("1", main.message_count.getText().toString());

        page(R.id.sidebar_notification, MessageBoxFragment.class);
        // Visiting the box marks its messages read, so the next drawer open finds nothing new and
        // hides the badge.
        main.drawerToggle.onDrawerOpened(main.left_drawer);
        assertEquals(View.GONE, main.message_count.getVisibility());
    }

    @Test
    public void theBadgeShowsNewMinusOldAndHidesAtMinusOneOrZero() throws Exception {
        MainActivity main = signIn();
        // Each case is {new, old, expected}: 7 new over 4 read shows 3; an old count of -1 hides
        // the badge; equal counts give 0; old above new would be negative and also hides.
        int[][] cases = {{7, 4, 3}, {7, -1, 0}, {4, 4, 0}, {2, 5, 0}};
        for (int[] c : cases) {
            // `apply` updates the in-memory preferences at once, so the drawer open below already
            // reads both counts.
            prefs().edit().putInt("newMessageCount", c[0]).putInt("oldMessageCount", c[1]).apply();
            // Opening the drawer recomputes the badge from the two counts.
            main.drawerToggle.onDrawerOpened(main.left_drawer);
            assertEquals(c[2] > 0, main.message_count.getVisibility() == View.VISIBLE);
            if (c[2] > 0)
                assertEquals(String.valueOf(c[2]), main.message_count.getText().toString());
        }
    }

    // ---- message box and invitations ----

    @Test
    public void acceptingAnInvitationSharesTheItinerary() throws Exception {
        Store.User wang = store.createUser("wang@example.com", "secret2");
        Store.Itinerary trip = store.addItinerary(wang, "上海之行", null);
        Store.Invitation invitation = store.invite(wang, user, trip, null);
        MainActivity main = signIn();

        page(R.id.sidebar_notification, MessageBoxFragment.class);
        // The row's text names the inviter's email and the itinerary's title.
        assertTrue(shows("wang@example.com 邀请您加入行程“上海之行”"));
        tap("接受");
        // "A" is the accepted status the store records.
        assertEquals("A", invitation.status);
        assertTrue(trip.travellers.contains(user));
        // Because `tap` matches whole texts, finding no "接受" means the button itself is gone, not
        // just relabelled.
        assertTrue(shows("已接受") && !shows("接受"));

        page(R.id.sidebar_mainpage, ItineraryDetailFragment.class);
        // The accepted itinerary reaches the timeline only after a refresh fetches it from the
        // server.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        host.follow();
        assertTrue(shows("上海之行"));
    }

    @Test
    public void messagesAreCachedAndRefreshedBySwipe() throws Exception {
        Store.User wang = store.createUser("wang@example.com", "secret2");
        store.invite(wang, user, store.addItinerary(wang, "上海之行", null), null);
        MainActivity main = signIn();
        MessageBoxFragment box = page(R.id.sidebar_notification, MessageBoxFragment.class);

        store.invite(wang, user, store.addItinerary(wang, "杭州之行", null), null);
        // The refresh listener is private to `SwipeRefreshLayout`; calling it by reflection runs
        // the same reload a swipe would start.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(box.swipe_refresh)).onRefresh();
        host.follow();
        assertTrue(shows("wang@example.com 邀请您加入行程“杭州之行”"));

        // With the server stopped, the box opened from the user center can only show what the
        // earlier swipe cached, plus the network-error toast.
        server.stop();
        openUserCenter();
        host.click("我的邀请");
        assertTrue(host.top() instanceof MessageBoxActivity);
        assertTrue(shows("wang@example.com 邀请您加入行程“杭州之行”"));
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedAcceptLeavesTheMessageAsItWas() throws Exception {
        Store.User wang = store.createUser("wang@example.com", "secret2");
        store.invite(wang, user, store.addItinerary(wang, "上海之行", null), null);
        signIn();
        page(R.id.sidebar_notification, MessageBoxFragment.class);

        // The accept fails; the toast appears and the row keeps its button.
        server.stop();
        tap("接受");
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shows("接受") && !shows("已接受"));
    }

    @Test
    public void anAcceptThatEndsAfterTheRefreshMarksItsOwnInvitation() throws Exception {
        Store.User wang = store.createUser("wang@example.com", "secret2");
        // Shanghai's invitation exists before the first load; Hangzhou's is added afterwards, so
        // the cached list lacks it.
        Store.Invitation shanghai = store.invite(wang, user, store.addItinerary(wang, "上海之行", null), null);
        signIn();
        page(R.id.sidebar_notification, MessageBoxFragment.class);
        Store.Invitation hangzhou = store.invite(wang, user, store.addItinerary(wang, "杭州之行", null), null);

        // Back in the box, the cached list shows while the fresh one loads; the accept is tapped
        // there, and the network answers the load first.
        page(R.id.sidebar_mainpage, ItineraryDetailFragment.class);
        // Queuing the AsyncTasks holds both the fresh load started on reopening the box and the
        // accept, in that order, until they are run below.
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        MessageBoxFragment box = page(R.id.sidebar_notification, MessageBoxFragment.class);
        tap("接受");
        // Running the queue in order lets the fresh load land before the accept finishes.
        network.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // Only Shanghai's invitation is accepted on the server, though the reloaded list has moved
        // Hangzhou's to the top.
        assertEquals("A", shanghai.status);
        assertEquals("P", hangzhou.status);
        // After the reload, Hangzhou's pending invitation is row 0 and Shanghai's is row 1; the
        // accepted mark follows its own invitation, not the tapped position.
        assertTrue(box.adapter.getMessage(0).content.contains("杭州之行"));
        assertEquals("P", box.adapter.getMessage(0).invitation.status);
        assertEquals("A", box.adapter.getMessage(1).invitation.status);
    }

    // ---- how to use ----

    @Test
    public void theHowToUsePagesCopyTheAddressAndOpenTheirJobs() throws Exception {
        MainActivity main = signIn();
        // Dismissed first so the forward-address dialog cannot cover the help pages.
        dialog().dismiss();
        HowToUseFragment help = page(R.id.sidebar_help, HowToUseFragment.class);
        assertEquals(4, help.pager.getAdapter().getCount());
        // Stepping through pages 1 to 3 with two seconds each lets every page's animation run; the
        // last page records that it played.
        for (int i = 1; i < 4; i++) {
            help.pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(help.pageAnimated[3]);

        // The resource is HTML with the address formatted in; stripping its tags gives the text
        // the page shows.
        tap(help.pageViews[1], host.app.getString(R.string.how_to_use_2_text, user.forwardAddr).replaceAll("<[^>]*>", ""));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(user.forwardAddr, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(help.pageViews[1], "保存到通讯录");
        assertEquals(user.forwardAddr, started().getStringExtra("email"));
        tap(help.pageViews[0], "绑定邮箱");
        // Each page's button starts its job's screen, read from the started intent's component.
        assertEquals(BindedMailsActivity.class.getName(), started().getComponent().getClassName());
        tap(help.pageViews[2], "从短信导入");
        assertEquals(PickSMSActivity.class.getName(), started().getComponent().getClassName());
        tap(help.pageViews[3], "创建行程");
        Intent create = started();
        assertEquals(MainActivity.class.getName(), create.getComponent().getClassName());
        // Creating a trip reopens the main screen with the `createTrip` flag set.
        assertTrue(create.getBooleanExtra("createTrip", false));

        main.drawer_layout.openDrawer(Gravity.START, false);
        // The drawer's help entry opens the guide as its own activity rather than as a page.
        tap("使用指南");
        host.follow();
        assertTrue(host.top() instanceof HowToUseActivity);
        assertTrue(shows("保存到通讯录"));
    }

    // ---- help, feedback, about, share ----

    String webPage(String button) throws Exception {
        // Opens the button's implicit intent in the resolved web view, records the URL it loaded,
        // then closes it so the caller stays on the same screen.
        tap(button);
        WebViewActivity web = (WebViewActivity) openStarted();
        String url = shadowOf(web.webView).getLastLoadedUrl();
        back();
        return url;
    }

    @Test
    public void helpAboutAndFeedbackOpenInTheWebViewAndTheAppIsShared() throws Exception {
        signIn();
        dialog().dismiss();
        HowToUseFragment help = page(R.id.sidebar_help, HowToUseFragment.class);
        tap(help.pageViews[3], "查看帮助");
        WebViewActivity web = (WebViewActivity) openStarted();
        // Help is a bundled asset page, loaded without the server.
        assertEquals("file:///android_asset/help.html", shadowOf(web.webView).getLastLoadedUrl());
        back();

        page(R.id.sidebar_setting, SettingsFragment.class);
        assertEquals("file:///android_asset/about.html", webPage("关于"));
        // The feedback URL is built on the server's address and names the user, app version and
        // platform as query parameters.
        assertEquals(server.url() + "/trip/ios_report/?user=li@example.com&version=1.4.1&platform=android",
                webPage("意见反馈"));

        tap("分享给朋友");
        // Sharing starts a chooser; the intent it wraps carries the message followed by the link.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.app.getString(R.string.share_app_message) + " https://travel.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- settings: push, calendar sync, updates, reminders, log out ----

    @Test
    public void thePushSwitchUnregistersAndRegistersTheDevice() throws Exception {
        signIn();
        dialog().dismiss();
        page(R.id.sidebar_setting, SettingsFragment.class);
        // Turning push off clears the preference and removes the device from the server; turning
        // it on restores both.
        tap("推送通知");
        assertFalse(prefs().getBoolean("enable_push", true));
        assertTrue(user.devices.isEmpty());
        tap("推送通知");
        assertTrue(prefs().getBoolean("enable_push", false));
        assertEquals(1, user.devices.size());
    }

    @Test
    public void theCalendarSwitchTurnsSyncOnAndOff() throws Exception {
        signIn();
        dialog().dismiss();
        page(R.id.sidebar_setting, SettingsFragment.class);
        // The switch sets both the preference and automatic sync for the app's account under the
        // calendar authority.
        tap("同步到日历");
        assertTrue(prefs().getBoolean("sync_calendar", false));
        assertTrue(ContentResolver.getSyncAutomatically(IxrariaApp.instance.getAccount(), "com.android.calendar"));
        tap("同步到日历");
        assertFalse(prefs().getBoolean("sync_calendar", true));
        assertFalse(ContentResolver.getSyncAutomatically(IxrariaApp.instance.getAccount(), "com.android.calendar"));
    }

    @Test
    public void checkingForUpdatesAnswersAndTheAutomaticCheckCanBeTurnedOff() throws Exception {
        signIn();
        dialog().dismiss();
        // From the user center, settings open as a separate `SettingsActivity`, not as a drawer
        // page.
        openUserCenter();
        host.click("设置");
        assertTrue(host.top() instanceof SettingsActivity);
        tap("检查更新");
        // With no newer version known, the check ends in the "no update" toast.
        assertEquals(host.app.getString(R.string.check_update_no_update), ShadowToast.getTextOfLatestToast());
        tap("自动检查更新");
        assertFalse(prefs().getBoolean("enable_check_update", true));
    }

    @Test
    public void aReminderLeadTimeIsStoredOnTheServer() throws Exception {
        signIn();
        dialog().dismiss();
        page(R.id.sidebar_setting, SettingsFragment.class);
        // The flight reminder starts at two hours ahead.
        assertTrue(shows("提前2小时"));
        tap("航班提醒");
        tapInDialog("提前3小时");
        // Three hours is stored on the server as 180 minutes and locally as 3 under
        // `remainder_flight`.
        assertEquals(180, user.flightNotifyTime);
        assertEquals(3, prefs().getInt("remainder_flight", 0));
        assertTrue(shows("提前3小时"));
    }

    @Test
    public void logoutRemovesTheAccountAndReturnsToTheLauncher() throws Exception {
        signIn();
        dialog().dismiss();
        page(R.id.sidebar_setting, SettingsFragment.class);
        // Logging out removes the account, the API key, the cached itineraries and the server's
        // device registration.
        tap("退出登录");
        host.follow();
        assertBackAtTheLauncher();
        assertEquals(0, AccountManager.get(host.app).getAccountsByType("ixraria.cc").length);
        assertNull(prefs().getString("api_key", null));
        assertNull(IxrariaApp.cachedItineraries);
        assertTrue(user.devices.isEmpty());
    }

    /**
     * A guest first closes the intro and tries the app; logging out then asks whether to quit
     * outright or register.
     */
    @Test
    public void aGuestIsAskedFirstAndMayRegisterInstead() throws Exception {
        ((IntroActivity) host.launch()).close.performClick();
        host.follow();
        host.click("游客试用");
        page(R.id.sidebar_setting, SettingsFragment.class);
        tap("退出登录");
        // Quitting outright returns to the intro with the account prompt.
        tapInDialog("直接退出");
        host.follow();
        assertBackAtTheLauncher();

        host.click("游客试用");
        MainActivity guest = (MainActivity) host.top();
        page(R.id.sidebar_setting, SettingsFragment.class);
        tap("退出登录");
        // Confirming leads to the login screen, where the guest registers an address.
        tapInDialog("确定");
        host.follow();
        submit((LoginActivity) host.top(), "kept@example.com", PASSWORD);
        // The add finished: the app starts again from its launcher, as the registered user.
        assertNotSame(guest, host.top());
        assertEquals(1, host.stack.size());
        assertEquals("kept@example.com", ((MainActivity) host.top()).nickname.getText().toString());
    }

    // ---- the other version's notification settings ----

    @Test
    public void notificationSettingsChangeTheSameProfileFields() throws Exception {
        signIn();
        // This settings screen is started directly; its switches write the same profile fields as
        // the drawer's settings.
        host.start(new Intent(host.app, NotificationSettingsActivity.class), null, -1);
        tap("火车提醒");
        tapInDialog("不提醒");
        // Choosing no reminder stores 0 for trains.
        assertEquals(0, user.trainNotifyTime);
        assertTrue(shows("不提醒"));

        // With no phone number yet, the SMS switch ends in the network-error toast and its
        // preference stays off.
        tap("短信通知");
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("mobile_notify", false));

        // The number goes through a verification screen; the code is read back from the store's
        // SMS body by dropping every non-digit.
        tap("手机号码");
        ((MaterialDialog) dialog()).getInputEditText().setText("13800138000");
        tapInDialog("确定");
        host.follow();
        PhoneNumberVerificationActivity verify = (PhoneNumberVerificationActivity) host.top();
        verify.form_verification_code.setText(store.sms("13800138000").get(0).body().replaceAll("\\D", ""));
        host.click("提交");
        assertEquals("13800138000", user.phone);
        assertTrue(shows("13800138000"));

        // With the phone verified, after these two taps both the profile and the preference read
        // on.
        tap("短信通知");
        tap("短信通知");
        assertTrue(user.mobileNotify);
        assertTrue(prefs().getBoolean("mobile_notify", false));

        tap("推送通知");
        // The push switch here also removes the device and turns the preference off.
        assertTrue(user.devices.isEmpty());
        assertFalse(prefs().getBoolean("enable_push", true));
    }
}
