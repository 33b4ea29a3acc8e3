/*
 * Drives the signed-in user's own screens end to end against the test server's store: profile
 * display and copying, nickname edits and their restoration, the forward-address dialog, avatar
 * picking from a gallery provider or camera file, and the travel statistics. Tests reach each
 * screen through the drawer and user center, using the shared host to follow each activity start.
 * Avatar tests stand in for the system chooser by pausing the picker, delivering a result and
 * drawing frames by hand. Statistics tests seed trips in the store and slow the background load so
 * the pager is laid out first.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ixraria.server.Store;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/** The user's own pages (user center, nickname, user info, avatar, statistics) against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserJobsTest extends JobTest {
    static final String EMAIL = "li@example.com";

    /**
     * Each test gets a fresh account whose nickname is set directly on the stored user, so the
     * screens must fetch it from the server rather than from local input.
     */
    @Before
    public void createTheAccount() {
        user = server.store().createUser(EMAIL, PASSWORD);
        user.nickname = "小李";
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** The drawer header opens the user center. */
    UserCenterActivity openUserCenter() throws Exception {
        return openUserCenter(signIn());
    }

    /**
     * The user icon's parent is the drawer header row, which is what takes the click.
     */
    UserCenterActivity openUserCenter(MainActivity main) throws Exception {
        ((View) main.usericon.getParent()).performClick();
        host.follow();
        return (UserCenterActivity) host.top();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Following after the click lets any activity started by the button come up, so callers can
     * read host.top().
     */
    void press(MaterialDialog dialog, DialogAction which) throws Exception {
        dialog.getActionButton(which).performClick();
        host.follow();
    }

    /**
     * Types the new name into the dialog's R.id.text field and confirms; with a blank name the
     * screen and server are expected to keep the old one.
     */
    void changeNickname(UserCenterActivity center, String nickname) throws Exception {
        center.nickname.performClick();
        MaterialDialog dialog = latestDialog();
        TextView field = (TextView) dialog.findViewById(R.id.text);
        field.setText(nickname);
        press(dialog, DialogAction.POSITIVE);
    }

    /**
     * Reads the first item of the primary clip; it throws if nothing was copied, which fails the
     * test.
     */
    String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void userCenterShowsTheProfileAndCopiesTheForwardAddress() throws Exception {
        UserCenterActivity center = openUserCenter();

        assertEquals("小李", text(center.nickname));
        assertEquals(EMAIL, text(center.email));
        assertEquals(user.forwardAddr, text(center.forward_addr));
        host.click("复制");
        assertEquals(user.forwardAddr, clipboard());
    }

    @Test
    public void aNewNicknameGoesToTheServerAndTheDrawer() throws Exception {
        changeNickname(openUserCenter(), "旅行家");

        assertEquals("旅行家", user.nickname);
        assertEquals("旅行家", text(((UserCenterActivity) host.top()).nickname));
        host.top().finish();
        host.follow();
        // After the user center finishes, the main screen's drawer must show the new name too.
        assertEquals("旅行家", text(((MainActivity) host.top()).nickname));
    }

    @Test
    public void withoutAStoredProfileUriTheNicknameChangeLooksItUpFirst() throws Exception {
        UserCenterActivity center = openUserCenter();
        // The stored profile URI is dropped only after the user center is open, so the update
        // itself must find the URI before sending.
        preferences().edit().remove("user_uri").apply();
        changeNickname(center, "旅行家");

        assertEquals("旅行家", user.nickname);
    }

    @Test
    public void aRefusedNicknameLeavesTheOldOneShown() throws Exception {
        UserCenterActivity center = openUserCenter();
        changeNickname(center, "  ");

        assertEquals("小李", user.nickname);
        assertEquals("小李", text(center.nickname));
        assertEquals("小李", preferences().getString("screen_name", null));
    }

    @Test
    public void aNicknameTheServerLostIsRestoredFromThePhone() throws Exception {
        MainActivity main = signIn();
        // The store is read and written under its own monitor because the restoring update runs on
        // another thread; the wait loop below gives it up to 100 tries of 50 ms, about five
        // seconds.
        synchronized (server.store()) {
            user.nickname = null;
        }
        // Opening the user center is what notices the missing server nickname and sends the one
        // kept on the phone.
        openUserCenter(main);

        // NicknameUpdater sends it on a thread of its own.
        for (int i = 0; i < 100 && nickname() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("小李", nickname());
    }

    String nickname() {
        synchronized (server.store()) {
            return user.nickname;
        }
    }

    @Test
    public void userInfoShowsTheAccountAndOffersTheForwardAddress() throws Exception {
        openUserCenter();
        host.click("个人信息");
        UserInfoActivity info = (UserInfoActivity) host.top();

        assertEquals("小李", text(info.field_nickname));
        assertEquals(EMAIL, text(info.field_username));
        assertEquals(user.forwardAddr, text(info.field_forward_addr));

        ((View) info.field_forward_addr.getParent()).performClick();
        // The negative action copies the forward address; the positive one, used next, starts a
        // contacts insert carrying it as the email.
        press(latestDialog(), DialogAction.NEGATIVE);
        assertEquals(user.forwardAddr, clipboard());

        ((View) info.field_forward_addr.getParent()).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent insert = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals(user.forwardAddr, insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    /** The gallery's pictures, served the way a gallery app hands them out. */
    public static class Gallery extends StandInProvider {
        static File file(Context context, String id) {
            return new File(context.getFilesDir(), "gallery/" + id + ".jpg");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(file(getContext(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                // A missing file surfaces as an IllegalArgumentException, since this override
                // declares no checked exception.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /**
     * Writes an 800x600 picture of one solid colour as a JPEG at quality 95, creating the parent
     * directory first so gallery/ exists.
     */
    static void picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** From the user info page's avatar row to the picker, which asks for a picture. */
    AvatarPickerActivity openAvatarPicker() throws Exception {
        openUserCenter();
        host.click("个人信息");
        Activity info = host.top();
        ((View) ((UserInfoActivity) info).field_avatar.getParent()).performClick();
        // Idling the main looper runs the posted click work, which starts the picker with an
        // implicit intent the host cannot resolve itself.
        shadowOf(Looper.getMainLooper()).idle();
        return (AvatarPickerActivity) host.start(started(info).intent, info, -1);
    }

    /** What the activity started, taken off the host's lists; the host cannot start implicit intents. */
    ShadowActivity.IntentForResult started(Activity activity) {
        // The start also lands on the application's list; draining it there keeps later reads from
        // returning this stale intent.
        shadowOf(host.app).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The chooser the picker opened answers; the picker, covered meanwhile, comes back and is drawn. */
    void answerChooser(AvatarPickerActivity picker, int result, Intent data) throws Exception {
        Intent chooser = started(picker).intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Pausing the top activity and resuming it afterwards reproduces the lifecycle of a picker
        // that was covered by the chooser while it answered.
        host.stack.get(host.stack.size() - 1).controller.pause();
        shadowOf(picker).receiveResult(chooser, result, data);
        // A cancelled chooser finishes the picker, so it is neither resumed nor drawn in that
        // case.
        if (!picker.isFinishing()) {
            host.stack.get(host.stack.size() - 1).controller.resume();
            render(picker, 1);
        }
    }

    /** The display's frames: each runs what is due, then draws the screen. */
    static void render(Activity activity, int frames) {
        View root = activity.getWindow().getDecorView();
        // Frames are drawn into an offscreen bitmap the size of the decor view; each loop step
        // moves the clock 16 ms, so 60 frames cover about 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /**
     * Samples only the centre pixel of the shown bitmap, away from any crop or scaling edges.
     */
    static int centre(ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * JPEG compression and rescaling shift colours slightly, so each of red, green and blue may
     * differ by up to 11; alpha is ignored and the failure message shows the actual colour in hex.
     */
    static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }

    @Test
    public void aGalleryPictureBecomesTheAvatarEverywhere() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        picture(Gallery.file(host.app, "7"), 0xFF3366CC);
        AvatarPickerActivity picker = openAvatarPicker();
        answerChooser(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/7")));
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        host.follow();

        String url = preferences().getString("avatar", null);
        assertEquals(user.avatar, url);
        // The stored URL's path is fetched from the test server's own address; the picker's
        // 800x600 picture is expected back as a 512x512 square.
        Bitmap stored = BitmapFactory.decodeStream(new URL(server.url() + new URL(url).getPath()).openStream());
        assertEquals(512, stored.getWidth());
        assertEquals(512, stored.getHeight());
        UserInfoActivity info = (UserInfoActivity) host.top();
        // The displayed bitmap must already be scaled to the avatar view's layout width, not left
        // at its stored size.
        assertEquals(info.field_avatar.getLayoutParams().width,
                ((BitmapDrawable) info.field_avatar.getDrawable()).getBitmap().getWidth());
        assertNear(0xFF3366CC, centre(info.field_avatar));

        // Two finishes step back from user info through the user center to the main screen.
        host.top().finish();
        host.follow();
        host.top().finish();
        host.follow();
        MainActivity main = openDrawer((MainActivity) host.top());
        assertTrue(main.drawer_layout.isDrawerOpen(main.findViewById(R.id.left_drawer)));
        assertNear(0xFF3366CC, centre(main.usericon));
    }

    /** The toolbar's menu button opens the drawer (and reloads the avatar there). */
    static MainActivity openDrawer(MainActivity main) {
        // The toolbar's ImageButton child is its navigation button; clicking it opens the drawer,
        // and the 60 rendered frames let the drawer slide open and the avatar load.
        for (int i = 0; i < main.toolbar.getChildCount(); i++) {
            if (main.toolbar.getChildAt(i) instanceof ImageButton) {
                main.toolbar.getChildAt(i).performClick();
            }
        }
        render(main, 60);
        return main;
    }

    @Test
    public void aCameraShotIsReadFromTheFileItWasSavedTo() throws Exception {
        // With no data in the chooser's answer, the picker is expected to read this file in
        // external storage, where a camera would have saved its shot.
        picture(new File(Environment.getExternalStorageDirectory(), "avatar_capture"), 0xFFCC3333);
        AvatarPickerActivity picker = openAvatarPicker();
        answerChooser(picker, Activity.RESULT_OK, null);
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        host.follow();

        assertEquals(user.avatar, preferences().getString("avatar", null));
        assertNear(0xFFCC3333, centre(((UserInfoActivity) host.top()).field_avatar));
    }

    @Test
    public void aCancelledChooserClosesThePicker() throws Exception {
        AvatarPickerActivity picker = openAvatarPicker();
        answerChooser(picker, Activity.RESULT_CANCELED, null);

        assertTrue(picker.isFinishing());
        assertNull(user.avatar);
    }

    @Test
    public void aFailedUploadKeepsTheOldAvatar() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        picture(Gallery.file(host.app, "8"), 0xFF33CC33);
        AvatarPickerActivity picker = openAvatarPicker();
        answerChooser(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/8")));
        // Nothing listens on port 1 of the loopback address, so the upload's connection is
        // refused.
        System.setProperty("ixraria.server", "http://127.0.0.1:1"); // the network is down
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        host.follow();

        // On failure the picker stays on top, a network-error toast shows, and neither the
        // preference nor the server's avatar changes.
        assertEquals(picker, host.top());
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getString("avatar", null));
        assertNull(user.avatar);
    }
    /**
     * Adds a flight trip for the given user with the number, airports and ISO local departure and
     * arrival times as the trip's fields.
     */
    void flight(Store.User who, String number, String from, String to, String departs, String arrives) {
        server.store().addTrip(who, "flighttrip", null, fields("flight_number", number,
                "depart_airport", from, "arrival_airport", to, "depart_time", departs, "arrival_time", arrives));
    }

    /** From the drawer to the statistics, once their figures have counted up. */
    UserStatisticsActivity openStatistics() throws Exception {
        openDrawer(signIn());
        // The load takes a while, as over a network, so the pager has laid out its pages when it
        // ends, as the screen expects.
        ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).postDelayed(r, 100));
        host.click("旅行统计");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        return (UserStatisticsActivity) host.top();
    }

    static UserStatisticsActivity.PageHolder page(UserStatisticsActivity statistics, int index) {
        // Each page view carries its PageHolder as its tag.
        return (UserStatisticsActivity.PageHolder) statistics.pages[index].getTag();
    }

    /**
     * Joins a frame's key and value with a single space, the format the assertions compare
     * against.
     */
    static String row(View frame) {
        return text(frame.findViewById(R.id.key)) + " " + text(frame.findViewById(R.id.value));
    }

    @Test
    public void statisticsCountTheStoredItemsOnEachTabAndShareAScreenshot() throws Exception {
        flight(user, "CA1501", "北京首都国际机场(PEK)", "上海虹桥国际机场(SHA)", "2024-05-01T08:00:00", "2024-05-01T10:15:00");
        flight(user, "CA1502", "上海虹桥国际机场(SHA)", "北京首都国际机场(PEK)", "2024-05-04T07:00:00", "2024-05-04T09:20:00");
        server.store().addTrip(user, "hotelstay", null, fields("hotel_name", "北京饭店",
                "checkin_date", "2024/05/01", "checkout_date", "2024/05/04"));
        server.store().addTrip(user, "traintrip", null, fields("train_number", "G1", "depart_station", "北京南",
                "arrival_station", "南京南", "depart_time", "2024-05-05T09:00:00", "arrival_time", "2024-05-05T12:23:00"));
        // A second user with three flights and a third with none give the other accounts the
        // statistics compare against.
        Store.User frequentFlyer = server.store().createUser("wang@example.com", "secret2");
        for (int i = 0; i < 3; i++) {
            flight(frequentFlyer, "MU5101", "SHA", "PEK", "2024-06-01T07:00:00", "2024-06-01T09:20:00");
        }
        server.store().createUser("zhao@example.com", "secret3");
        UserStatisticsActivity statistics = openStatistics();

        assertEquals("2152公里", text(statistics.indicator_text_1));
        // The hotel stay from day 1 to day 4 gives the three days here and on the hotel page.
        assertEquals("3天", text(statistics.indicator_text_2));
        assertEquals("3小时", text(statistics.indicator_text_3));
        UserStatisticsActivity.PageHolder flights = page(statistics, 0);
        assertEquals(View.VISIBLE, flights.page_container.getVisibility());
        assertEquals("50%", text(flights.percentage));
        assertEquals("飞行里程 2152公里", row(flights.frame1));
        // The flights take 2h15 and 2h20, 4h35 in all, expected as 5 hours, while the 3h23 train
        // ride below is expected as 3 hours.
        assertEquals("飞行时间 5小时", row(flights.frame2));
        assertEquals("飞行次数 2次", row(flights.frame3));
        // Both airports were used twice, so their two rows may come in either order; sorting them
        // first keeps the comparison stable.
        assertEquals("上海虹桥国际机场 2次,北京首都国际机场 2次",
                String.join(",", new java.util.TreeSet<>(java.util.List.of(row(flights.frame4), row(flights.frame5)))));
        // Both of the user's flight numbers carry the CA prefix, giving the one airline row with
        // two flights.
        assertEquals("中国国航 2次", row(flights.frame6));
        UserStatisticsActivity.PageHolder hotels = page(statistics, 1);
        assertEquals("100%", text(hotels.percentage));
        assertEquals("入住次数 1次", row(hotels.frame1));
        assertEquals("入住天数 3天", row(hotels.frame2));
        assertEquals("最长入住 3天", row(hotels.frame3));
        assertEquals("酒店数 1家", row(hotels.frame4));
        assertEquals("北京 1次", row(hotels.frame5));
        UserStatisticsActivity.PageHolder trains = page(statistics, 2);
        assertEquals("100%", text(trains.percentage));
        assertEquals("乘车次数 1次", row(trains.frame1));
        assertEquals("乘车时间 3小时", row(trains.frame2));
        assertEquals("G1 1次", row(trains.frame5));

        shadowOf(statistics).clickMenuItem(R.id.action_share);
        // Sharing opens a chooser; the actual share intent is its EXTRA_INTENT, carrying the
        // screenshot as an image stream URI.
        Intent share = started(statistics).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    @Test
    public void anAccountWithoutItemsKeepsTheTabsFoldedAtZero() throws Exception {
        UserStatisticsActivity statistics = openStatistics();

        assertEquals("0公里", text(statistics.indicator_text_1));
        assertEquals("0天", text(statistics.indicator_text_2));
        assertEquals("0小时", text(statistics.indicator_text_3));
        for (int i = 0; i < 3; i++) {
            // With no trips every tab's page container stays GONE.
            assertEquals(View.GONE, page(statistics, i).page_container.getVisibility());
        }
    }

    @Test
    public void statisticsThatCannotLoadShowANetworkError() throws Exception {
        openDrawer(signIn());
        // Here the background load runs without a delay override and fails at once, which must
        // surface as the network-error toast.
        System.setProperty("ixraria.server", "http://127.0.0.1:1"); // the network is down
        host.click("旅行统计");

        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
