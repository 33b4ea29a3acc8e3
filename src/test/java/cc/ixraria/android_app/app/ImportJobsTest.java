/*
 * Drives the app's import screens under Robolectric against a server-side store: binding mailboxes
 * (one path goes through a Gmail consent page in a WebView), scanning a mailbox in
 * ScanMailService, and importing booking SMS read from a fake SMS provider. Each test seeds data
 * through `imports` or `store`, moves through the screens with the helpers here (drawer, row taps,
 * dialog taps), then checks both the visible views and what the store now holds. freshProcess
 * resets static fields of BindedMailsActivity and ScanMailService before every test, because
 * statics would otherwise carry over between tests in the same JVM. Views are found by their text,
 * searched recursively, so the same helpers work on adapter rows and dialog windows.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.dialog.AskBindMailDialogFragment;
import cc.ixraria.android_app.app.dialog.HistoryHintDialogFragment;
import cc.ixraria.android_app.app.dialog.LoadingDialogFragment;
import cc.ixraria.android_app.app.dialog.ScanSMSDialogFragment;
import cc.ixraria.server.Imports;
import cc.ixraria.server.Store;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Importing bookings: bound mailboxes, mailbox scans and booking SMS, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest extends JobTest {
    /**
     * Credentials for the bound mailbox; the forms are typed with MAIL_PASSWORD, and the
     * wrong-password test expects any other value to be refused.
     */
    static final String MAIL = "zhang.san@example.com", MAIL_PASSWORD = "mail-pass-1";
    /**
     * A train booking; the single-SMS test finds it by filtering on its sender, then picks its
     * arrival station in a dialog.
     */
    static final String TRAIN_SMS = "订单E123456789,张三您已购3月21日G1次10车05A号北京南站09:00开，检票口12。【铁路客服】";
    /**
     * A flight booking; the bulk scan receives it twice to check that duplicates are sent only
     * once.
     */
    static final String FLIGHT_SMS = "【航旅纵横】张三您好，您已成功预订4月2日CA1501航班，北京首都国际机场T3 08:00起飞，"
            + "上海虹桥国际机场T2 10:15到达，乘机人张三，订单号A12345。";
    static final String HOTEL_SMS = "【如家酒店】张三您好，您已预订如家快捷酒店(上海人民广场店)，大床房1间，入住4月2日，离店4月4日，订单号H778899。";
    /**
     * A text with no booking in it: the import must refuse it, and the bulk scan must not count
     * it.
     */
    static final String CHAT_SMS = "周六晚上七点老地方见";

    /**
     * Server-side import calls bound to the test store; rebuilt before every test so bindings made
     * in one test don't reach the next.
     */
    Imports imports;

    @Before
    public void freshProcess() {
        imports = Imports.of(store);
        // Every test signs in as this user; PASSWORD is inherited.
        user = store.createUser("zhang@example.com", PASSWORD);
        // A fresh process: nothing loaded, no scan running.
        BindedMailsActivity.mailsLoaded = false;
        // Clears the service's handles so no screen or notification left over from an earlier test
        // receives this test's scan progress.
        ScanMailService.activeActivity = null;
        ScanMailService.notificationManager = null;
        ScanMailService.notificationBuilder = null;
    }

    /** Opens the drawer and taps its entry. */
    void drawer(String entry) throws Exception {
        // The drawer belongs to MainActivity, so the top screen must be one; the cast fails
        // otherwise.
        MainActivity main = (MainActivity) host.top();
        // Opening without animation (false) means one idle of the main looper is enough to lay the
        // entries out before the tap.
        main.drawer_layout.openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        host.click(entry);
    }

    /** The view holding text in view's tree, shown or not. */
    static View holding(View view, String text) {
        // contentEquals compares any CharSequence, so styled text matches as long as its
        // characters match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // Depth-first in child order; the first match wins, whether or not it is visible.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = holding(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Asks the adapter for a view of each position instead of reading laid-out children, so rows
     * off screen are found too; a missing row fails with an AssertionError naming the text.
     */
    static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (holding(list.getAdapter().getView(i, null, list), text) != null)
                return i;
        throw new AssertionError("no row " + text);
    }

    /** The list row holding text, as the list's adapter makes it. */
    static View row(ListView list, String text) {
        // The row comes from getView with no view to reuse, so the listeners getView sets are
        // present on it.
        return list.getAdapter().getView(indexOf(list, text), null, list);
    }

    /** Taps the row holding text: its own click listener, else the list's item click. */
    void tapRow(ListView list, String text) throws Exception {
        int i = indexOf(list, text);
        View row = list.getAdapter().getView(i, null, list);
        // performClick returns false when the row has no click listener of its own; the list's
        // item click then gets the row's position as both position and id.
        if (!row.performClick())
            list.performItemClick(row, i, i);
        // Whatever the tap started is then handed to host.follow.
        host.follow();
    }

    /** Taps the top screen's view with this id. */
    void tap(int id) throws Exception {
        // Throws NullPointerException when the top screen has no view with this id.
        host.top().findViewById(id).performClick();
        host.follow();
    }

    /** Taps the view with text in the dialog shown last. */
    void tapInDialog(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idle first so the dialog's content is laid out before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        View view = holding(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", view);
        // The text usually sits in a child of the clickable row or button, so this climbs to the
        // first ancestor with a listener; it fails with ClassCastException if it reaches a parent
        // that is not a View.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        host.follow();
    }

    static String text(Activity activity, int id) {
        // Searches the whole window, so views in the activity's own layout are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    BindedMailsActivity openMailboxes() throws Exception {
        // The drawer entry is only reachable once signed in, so the order of these two steps
        // matters.
        signIn();
        drawer("绑定邮箱");
        return (BindedMailsActivity) host.top();
    }

    /** The phone's SMS store: messages arrive in content://sms/inbox the way the phone files them. */
    public static class PhoneSms extends SingleTableProvider {
        /** The cursors the app was handed, to see that it closes them. */
        final List<Cursor> handedOut = new ArrayList<>();

        public PhoneSms() {
            super("sms", "_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            // Every cursor is kept so a test can check afterwards, for example through
            // handedOut.get(0), that the app closed it.
            handedOut.add(cursor);
            return cursor;
        }
    }

    void receive(String from, String body, long daysAgo) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        // 86_400_000 ms is one day, so daysAgo 3 dates the message three days before now; the bulk
        // scan relies on a message dated 90 days back being left out.
        v.put("date", System.currentTimeMillis() - daysAgo * 86_400_000L);
        // Inserting through the app's own resolver puts the message into the PhoneSms registered
        // for the test.
        host.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
    }

    /** Waits for the SMS list's loader (it runs on its own thread) to show count rows. */
    static void awaitRows(ListView list, int count) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // results the loader posts reach the adapter.
        for (int i = 0; i < 500 && (list.getAdapter().getCount() != count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeats the check so a timeout fails with the count actually reached.
        assertEquals(count, list.getAdapter().getCount());
    }

    /** The next start of ScanMailService that the app asked for, or null. */
    Intent nextScan() {
        // Each call drains started-service intents until it finds one for ScanMailService, so
        // other services are discarded and a second call returns the next scan start.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(ScanMailService.class.getName()))
                return intent;
        return null;
    }

    /** Runs the scan ScanMailActivity started, the way the system runs the IntentService, then lets the screen animate. */
    void runScan() {
        // Runs one handleIntent synchronously on this thread between create and destroy, as the
        // system would for a single start.
        Robolectric.buildIntentService(ScanMailService.class, nextScan()).create().handleIntent().destroy();
        // Five seconds of main-looper time lets the progress the service posted and the screen's
        // animations finish before anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Taps the mailbox's check button in the list of bound mailboxes. */
    ScanMailActivity checkNow(BindedMailsActivity list, String mailbox) throws Exception {
        // The check_now button is clicked directly on the row view the adapter makes, not through
        // the list's item click.
        row(list.mail_address_list, mailbox).findViewById(R.id.check_now).performClick();
        host.follow();
        return (ScanMailActivity) host.top();
    }

    // ---- bound mailboxes ----

    @Test
    public void boundMailboxesAreListedFromTheServerAndTheFooterBindsAnother() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        // autoScan 0 marks the second mailbox so its row must show auto_scan_disabled.
        imports.bind(user, "li.si@example.com", "mail-pass-2").autoScan = 0;
        BindedMailsActivity list = openMailboxes();

        View first = row(list.mail_address_list, MAIL);
        // A mailbox that has never been scanned shows 从未检查 in place of a time.
        assertEquals("从未检查", text(first, R.id.last_checked_time));
        assertEquals(View.VISIBLE, first.findViewById(R.id.check_now).getVisibility());
        assertEquals(View.VISIBLE, row(list.mail_address_list, "li.si@example.com").findViewById(R.id.auto_scan_disabled).getVisibility());
        tap(R.id.bind_another_mailbox);
        assertTrue(host.top() instanceof BindNewMailAddressActivity);
    }

    @Test
    public void aDeletedMailboxIsGoneFromTheServerAndTheCachedList() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        imports.bind(user, "li.si@example.com", "mail-pass-2");
        BindedMailsActivity list = openMailboxes();
        // Tapping a row opens a dialog of actions for that mailbox.
        tapRow(list.mail_address_list, "li.si@example.com");
        tapInDialog("删除邮箱");

        // Deletion must reach both the server and the adapter on screen.
        assertEquals(1, imports.mailboxesOf(user).size());
        assertEquals(1, list.adapter.getCount());
        // The cache is rewritten on a thread of its own; a later visit shows it without asking the server.
        for (int i = 0; i < 200 && new String(java.nio.file.Files.readAllBytes(list.mailsFile.toPath())).contains("li.si"); i++)
            Thread.sleep(10);
        // Binding the mailbox again on the server proves the next visit reads the cache: a fresh
        // server load would show two rows, not one.
        imports.bind(user, "li.si@example.com", "mail-pass-2");
        host.finishTop();
        drawer("绑定邮箱");
        BindedMailsActivity again = (BindedMailsActivity) host.top();
        assertEquals(1, again.adapter.getCount());
        assertEquals(MAIL, again.adapter.getEntry(0).emailAddr);
    }

    // ---- bind Gmail ----

    /**
     * Does the WebView's part: loads its last URL from the server, hands redirects to its client,
     * tells the client the page finished, and runs the alert script the client injects; the page's
     * script waits until the alert is answered.
     */
    static String browse(WebView view) throws Exception {
        ShadowWebView web = shadowOf(view);
        String html = "";
        // The URL is read again each round, because the client's callbacks may call loadUrl on the
        // view.
        for (String url = web.getLastLoadedUrl(); ; url = web.getLastLoadedUrl()) {
            // Once the client injects this alert script, the first paragraph of the last page is
            // passed to the chrome client as the alert message, and the JsResult marks when the
            // client confirms or cancels it.
            if (url.startsWith("javascript:alert(document.getElementsByTagName('p')[0].innerHTML)")) {
                Matcher p = Pattern.compile("<p>(.*?)</p>").matcher(html);
                assertTrue(p.find());
                boolean[] answered = {false};
                web.getWebChromeClient().onJsAlert(view, url, p.group(1), new JsResult(result -> answered[0] = true));
                assertTrue("the alert is never answered", answered[0]);
                return html;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed here, so a 302 is handed to shouldOverrideUrlLoading the
            // way a real WebView would hand it.
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() == 302) {
                web.getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location"));
                continue;
            }
            html = com.google.common.io.CharStreams.toString(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            // Reports the finished page; the loop stops unless the client reacted by loading
            // another URL.
            web.getWebViewClient().onPageFinished(view, url);
            if (url.equals(web.getLastLoadedUrl()))
                return html;
        }
    }

    static WebView webView(View view) {
        // Depth-first: returns the first WebView found in child order, or null when the tree has
        // none.
        if (view instanceof WebView web)
            return web;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++)
                if (webView(group.getChildAt(i)) != null)
                    return webView(group.getChildAt(i));
        return null;
    }

    /** Opens the Gmail consent page from the mailbox list and submits its form with these fields; the page that follows. */
    String answerConsent(String fields) throws Exception {
        openMailboxes();
        tap(R.id.bind_another_mailbox);
        tap(R.id.bind_gmail);
        WebView page = webView(host.top().getWindow().getDecorView());
        // The first page must be the consent form, which carries login_hint.
        assertTrue(browse(page).contains("login_hint"));
        // Appending the fields to the last loaded URL submits the consent form as a query string.
        page.loadUrl(shadowOf(page).getLastLoadedUrl() + fields);
        // The second browse follows the redirects back from the consent page to the app's result
        // page.
        String html = browse(page);
        // host.follow then acts on whatever the client started once consent finished.
        host.follow();
        return html;
    }

    @Test
    public void bindingGmailSignsInOnTheConsentPageThenScansTheMailbox() throws Exception {
        // The user signs in to the Google account on the consent page.
        answerConsent("&login_hint=zhang.san@gmail.com");

        // A granted consent opens the scan screen for the address that signed in.
        assertTrue(host.top() instanceof ScanMailActivity);
        assertEquals("zhang.san@gmail.com", host.top().getIntent().getStringExtra("email"));
        assertEquals("zhang.san@gmail.com", imports.mailboxesOf(user).get(0).address);
    }

    @Test
    public void refusingTheConsentKeepsTheBindPageUsableAndBindsNothing() throws Exception {
        // The user taps 拒绝 on the consent page.
        assertTrue(answerConsent("&deny=1").contains("授权失败"));
        // A refusal leaves the bind page on top with 授权失败 shown and no mailbox bound.
        assertTrue(host.top() instanceof BindGmailActivity);
        assertTrue(imports.mailboxesOf(user).isEmpty());
    }

    // ---- bind another mailbox, change its password ----

    @Test
    public void bindingAnotherMailboxShowsAWrongPasswordThenScansTheBoundOne() throws Exception {
        openMailboxes();
        tap(R.id.bind_another_mailbox);
        tap(R.id.bind_other_mail);
        BindOtherMailActivity form = (BindOtherMailActivity) host.top();
        form.email.setText(MAIL);
        form.password.setText("wrong");
        // The form's submit button has the same id, bind_other_mail, as the entry that opened the
        // form.
        tap(R.id.bind_other_mail);
        // A wrong password is reported by toast and the form stays on top for another try.
        assertEquals("邮箱密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(form, host.top());

        form.password.setText(MAIL_PASSWORD);
        tap(R.id.bind_other_mail);
        // A good password opens the scan screen for the mailbox just bound.
        assertEquals(MAIL, host.top().getIntent().getStringExtra("email"));
        assertEquals(MAIL, imports.mailboxesOf(user).get(0).address);
    }

    @Test
    public void changingAMailboxPutsItThenScansIt() throws Exception {
        // autoScan starts at 0 so the check below shows that editing the mailbox sets it back to
        // 1.
        imports.bind(user, MAIL, MAIL_PASSWORD).autoScan = 0;
        BindedMailsActivity list = openMailboxes();
        tapRow(list.mail_address_list, MAIL);
        tapInDialog("修改邮箱");
        BindOtherMailActivity form = (BindOtherMailActivity) host.top();
        assertEquals(MAIL, form.email.getText().toString());
        form.password.setText(MAIL_PASSWORD);
        tap(R.id.bind_other_mail);

        assertEquals(MAIL, host.top().getIntent().getStringExtra("email"));
        // Changing the mailbox updates the existing binding instead of adding a second one.
        assertEquals(1, imports.mailboxesOf(user).size());
        assertEquals(1, imports.mailboxesOf(user).get(0).autoScan);
    }

    // ---- scan a mailbox ----

    @Test
    public void scanningAMailboxListsWhatItFoundAndAddsTheItems() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        BindedMailsActivity list = openMailboxes();
        row(list.mail_address_list, MAIL).findViewById(R.id.check_now).performClick();
        host.follow();
        ScanMailActivity scan = (ScanMailActivity) host.top();
        runScan();

        // The three items in the mailbox become three trips, one line each in
        // progress_completed_items.
        assertEquals("找到3个行程", text(scan, R.id.progress_indicator_detail));
        assertEquals("航班：CA1501 北京首都-上海虹桥\n火车：G1 北京南-上海虹桥\n酒店：如家快捷酒店(上海人民广场店) 3月21日-3月23日",
                text(scan, R.id.progress_completed_items));
        Store.Itinerary inbox = store.defaultItinerary(user);
        // The stored flight's arrival_airport is a map; its airport_code is checked directly.
        assertEquals("SHA", ((java.util.Map<?, ?>) inbox.trips.get("flighttrip").get(0).fields.get("arrival_airport")).get("airport_code"));
        assertEquals(1, inbox.trips.get("traintrip").size());
        assertEquals(1, inbox.trips.get("hotelstay").size());
    }

    @Test
    public void aScanInTheBackgroundNotifiesAndARescanReadsOnlyNewerMail() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        BindedMailsActivity list = openMailboxes();
        row(list.mail_address_list, MAIL).findViewById(R.id.check_now).performClick();
        host.follow();
        // Pausing the scan screen puts the scan in the background, so its result must come as a
        // notification.
        host.stack.get(host.stack.size() - 1).controller.pause();
        runScan();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("检查完成，找到3个行程", shadowOf(nm).getNotification(0).extras.getCharSequence("android.title").toString());

        host.stack.get(host.stack.size() - 1).controller.resume();
        host.finishTop();
        host.follow();
        // After the scan the row shows the time of the last check instead of never-checked.
        assertTrue(text(row(list.mail_address_list, MAIL), R.id.last_checked_time).startsWith("上次检查："));
        row(list.mail_address_list, MAIL).findViewById(R.id.check_now).performClick();
        host.follow();
        runScan();
        // A second scan reads only mail newer than the last check, so it finds nothing and adds no
        // second flight.
        assertEquals("没有找到行程", text(host.top(), R.id.progress_indicator_detail));
        assertEquals(1, store.defaultItinerary(user).trips.get("flighttrip").size());
    }

    @Test
    public void aRotatedScanScreenFollowsTheRunningScanInsteadOfStartingAnother() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        checkNow(openMailboxes(), MAIL);
        // rotate is inherited; the screen is recreated while its scan is still queued.
        rotate();
        runScan();

        assertEquals("找到3个行程", text(host.top(), R.id.progress_indicator_detail));
        // No second start of the scan service proves the recreated screen attached to the running
        // scan.
        assertNull(nextScan());
    }

    @Test
    public void aScanQueuedBehindOneThatLostTheNetworkStillRuns() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        imports.bind(user, "li.si@example.com", "mail-pass-2");
        BindedMailsActivity list = openMailboxes();
        // The first screen is backed out while its scan is still queued, so only the second screen
        // watches.
        checkNow(list, "li.si@example.com").onBackPressed();
        host.follow();
        ScanMailActivity scan = checkNow(list, MAIL);
        // One service handles both starts in turn; the network is down during the first.
        ScanMailService service = Robolectric.buildIntentService(ScanMailService.class).create().get();
        // Port 1 on the loopback address is unreachable, so the first scan fails on the network.
        System.setProperty("ixraria.server", "http://127.0.0.1:1");
        service.onHandleIntent(nextScan());
        System.setProperty("ixraria.server", server.url());
        service.onHandleIntent(nextScan());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The second scan, for the screen still on top, completes despite the failure before it.
        assertEquals("找到3个行程", text(scan, R.id.progress_indicator_detail));
    }

    @Test
    public void theNotificationOfALaterScanOpensItsOwnMailbox() throws Exception {
        imports.bind(user, MAIL, MAIL_PASSWORD);
        imports.bind(user, "li.si@example.com", "mail-pass-2");
        BindedMailsActivity list = openMailboxes();
        checkNow(list, MAIL);
        runScan();
        host.finishTop();
        checkNow(list, "li.si@example.com");
        host.stack.get(host.stack.size() - 1).controller.pause();
        runScan();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts the intent saved in the notification's PendingIntent, as tapping the notification
        // would.
        host.start(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent(), null, -1);

        // The screen opened belongs to the second mailbox scanned, not the first.
        assertEquals("li.si@example.com", text(host.top(), R.id.mail_address));
    }

    // ---- import one booking SMS ----

    @Test
    public void aTrainSmsIsImportedAndItsArrivalChosen() throws Exception {
        // Registers PhoneSms under the authority sms, so both the test's inserts and the app's
        // queries reach it.
        Robolectric.setupContentProvider(PhoneSms.class, "sms");
        receive("12306", TRAIN_SMS, 1);
        receive("13800138000", CHAT_SMS, 0);
        signIn();
        drawer("导入短信");
        PickSMSActivity pick = (PickSMSActivity) host.top();
        // Both messages are listed before filtering.
        awaitRows(pick.auto_complete, 2);
        // Typing the sender filters the list down to the train message.
        pick.textView.setText("12306");
        awaitRows(pick.auto_complete, 1);
        tapRow(pick.auto_complete, TRAIN_SMS);
        tapInDialog("确定");
        // The SMS names no single arrival station, so the user picks one from the dialog.
        tapInDialog("上海虹桥");
        tapInDialog("查看行程");

        assertTrue(host.top() instanceof ItineraryDetailActivity);
        // The itinerary id travels as a string extra and is parsed back to look the itinerary up.
        Store.Itinerary it = store.itinerary(Integer.parseInt(host.top().getIntent().getStringExtra("id")));
        assertEquals("前往 上海", it.description);
        Store.Trip train = it.trips.get("traintrip").get(0);
        assertEquals("上海虹桥", ((java.util.Map<?, ?>) train.fields.get("arrival_station")).get("name"));
        // Only the day and time are checked, so the year chosen by the server does not matter.
        assertTrue(train.text("arrival_time").endsWith("-21T13:28:00"));
    }

    @Test
    public void fromAnItineraryAnSmsGoesIntoItAndATextWithoutABookingIsRefused() throws Exception {
        Robolectric.setupContentProvider(PhoneSms.class, "sms");
        receive("95583", FLIGHT_SMS, 1);
        receive("13800138000", CHAT_SMS, 0);
        MainActivity main = signIn();
        main.findViewById(R.id.floating_button).performClick();
        host.follow();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("create")).getDialog()
                .findViewById(R.id.new_event_sms).performClick();
        host.follow();
        PickSMSActivity pick = (PickSMSActivity) host.top();
        awaitRows(pick.auto_complete, 2);
        tapRow(pick.auto_complete, CHAT_SMS);
        tapInDialog("确定");
        // The chat text has no booking, so the import is refused with a toast and the picker stays
        // open.
        assertEquals("短信识别失败", ShadowToast.getTextOfLatestToast());

        tapRow(pick.auto_complete, FLIGHT_SMS);
        tapInDialog("确定");
        assertEquals("CA1501", store.defaultItinerary(user).trips.get("flighttrip").get(0).text("flight_number"));
        // After a successful import from an itinerary the picker closes and the main screen is on
        // top again.
        assertEquals(main, host.top());
    }

    // ---- bulk SMS scan (the other version's dialog) ----

    @Test
    public void theBulkScanSendsEachRecentBookingSmsOnce() throws Exception {
        Robolectric.setupContentProvider(PhoneSms.class, "sms");
        receive("95583", FLIGHT_SMS, 3);
        receive("95583", FLIGHT_SMS, 3);
        receive("10101234", HOTEL_SMS, 2);
        // Dated 90 days back, so the scan must leave this train booking out.
        receive("12306", TRAIN_SMS, 90);
        receive("13800138000", CHAT_SMS, 0);
        MainActivity main = signIn();
        new ScanSMSDialogFragment().show(main.getSupportFragmentManager(), "scan");
        shadowOf(Looper.getMainLooper()).idle();
        tapInDialog("开始扫描");
        // Two seconds of main-looper time lets the scan's results and animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Two booking messages count: the duplicate flight once and the hotel; the old train and
        // the chat are excluded.
        assertNotNull(holding(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "找到2条行程短信"));
        List<Store.Itinerary> all = store.itinerariesOf(user);
        // Index 0 is not checked here; the flight and the hotel each land in their own itinerary,
        // at indexes 1 and 2.
        assertEquals(3, all.size());
        assertEquals("前往 上海", all.get(1).description);
        assertEquals(1, all.get(1).trips.get("flighttrip").size());
        assertEquals(1, all.get(2).trips.get("hotelstay").size());
        tapInDialog("关闭");
        // Closing hides the scan dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closingTheBulkScanWhileItRunsStopsItsAnimationAndClosesTheInbox() throws Exception {
        // Kept so the test can check afterwards that the cursor handed to the app was closed.
        PhoneSms sms = Robolectric.setupContentProvider(PhoneSms.class, "sms");
        receive("95583", FLIGHT_SMS, 3);
        MainActivity main = signIn();
        ScanSMSDialogFragment dialog = new ScanSMSDialogFragment();
        show(main, dialog);
        // The scan runs on a thread of its own, and the user closes the dialog while it runs.
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected rather than run, so the scan runs only after the dialog has
        // already been closed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        dialog.getDialog().findViewById(R.id.dialog_scan_sms_button).performClick();
        dialog.getDialog().findViewById(R.id.dialog_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The scan's background work runs only now, with the dialog already gone.
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // No animator is left running once the dialog was closed mid-scan.
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
        assertTrue(sms.handedOut.get(0).isClosed());
    }

    // ---- the other version's small dialogs ----

    @Test
    public void theOtherVersionsDialogsWorkWhenShown() throws Exception {
        MainActivity main = signIn();
        HistoryHintDialogFragment hint = HistoryHintDialogFragment.newInstance();
        show(main, hint);
        ((ViewGroup) hint.getDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dismissed hint is no longer added to the fragment manager.
        assertFalse(hint.isAdded());

        LoadingDialogFragment loading = new LoadingDialogFragment();
        boolean[] cancelled = {false};
        // The listener must fire when the dialog itself is cancelled.
        loading.setCancelListener(d -> cancelled[0] = true);
        show(main, loading);
        loading.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        show(main, new AskBindMailDialogFragment());
        tapInDialog("绑定邮箱");
        // The bind dialog's button leads to the list of bound mailboxes.
        assertTrue(host.top() instanceof BindedMailsActivity);
    }

    static void show(MainActivity main, DialogFragment dialog) {
        // Tagged with the dialog's class name, so each kind of dialog gets its own tag.
        dialog.show(main.getSupportFragmentManager(), dialog.getClass().getSimpleName());
        // Idle so the fragment transaction runs and getDialog returns the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
