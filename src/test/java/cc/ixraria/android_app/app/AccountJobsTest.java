/*
 * Runs the account flows end to end through AppHost, tapping through screens as a user would:
 * sign-in, start-up without cached itineraries, a wrong password, an empty field, registration,
 * guest upgrade, Weibo, a second account and phone verification. Each test checks what the flow
 * leaves behind: the top screen, the nickname shown, the system account of type ixraria.cc, stored
 * preferences, and the backend's users and SMS. host and server come from JobTest; server is
 * static, since the nested SmsInbox reaches it without an outer instance.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The account jobs, from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {
    /**
     * The app's default preferences, where the assertions find api_key, username, accountName and
     * the OAuth fields.
     */
    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    void assertMainShows(String name) {
        // Fails with ClassCastException if anything but MainActivity is on top.
        MainActivity main = (MainActivity) host.top();
        assertEquals(name, ((TextView) main.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void signInWithAnExistingAccountOpensTheMainScreen() throws Exception {
        // The user exists before any screen opens, so submitting the form is a sign-in, not a
        // registration.
        Store.User user = server.store().createUser("li@example.com", "secret1");
        submit(openLoginForm("登录"), "li@example.com", "secret1");

        assertMainShows("li@example.com");
        // Exactly one system account of the app's type must exist after sign-in.
        assertEquals(1, AccountManager.get(host.app).getAccountsByType("ixraria.cc").length);
        assertEquals(user.apiKey, preferences().getString("api_key", null));
        assertEquals("li@example.com", preferences().getString("accountName", null));
    }

    @Test
    public void aStartWithoutCachedItinerariesOpensTheMainScreenAndLoadsThem() throws Exception {
        server.store().createUser("li@example.com", "secret1");
        submit(openLoginForm("登录"), "li@example.com", "secret1");
        // A new process after the phone cleared the app's cache: no itineraries in memory or on disk.
        IxrariaApp.cachedItineraries = null;
        // listFiles is not null here, because getItineraryDir creates the folder.
        for (File file : CacheDirs.getItineraryDir(host.app).listFiles())
            file.delete();
        // Launching again must reach the main screen and fetch itineraries from the backend, since
        // none are left in memory or on disk.
        host.launch();

        assertMainShows("li@example.com");
        assertEquals(Store.DEFAULT_DESCRIPTION, IxrariaApp.cachedItineraries.objects[0].description);
    }

    @Test
    public void aWrongPasswordKeepsTheFormOpen() throws Exception {
        server.store().createUser("li@example.com", "secret1");
        LoginActivity form = openLoginForm("登录");
        submit(form, "li@example.com", "wrong");

        // The form must still be on top: nothing was started and the form did not finish.
        assertEquals(form, host.top());
        assertEquals(host.app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getString("api_key", null));
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        LoginActivity form = openLoginForm("注册");
        // Only the password is empty; an absent user on the server shows that no registration
        // reached it.
        submit(form, "new@example.com", "");

        assertEquals(form, host.top());
        assertNull(server.store().findUser("new@example.com"));
    }

    @Test
    public void registerCreatesTheAccountWithItsDefaultItinerary() throws Exception {
        submit(openLoginForm("注册"), "new@example.com", "secret2");

        assertMainShows("new@example.com");
        assertNotNull(server.store().findUser("new@example.com"));
        // A new account starts with the backend's default itinerary, which reaches the in-memory
        // cache.
        assertEquals(Store.DEFAULT_DESCRIPTION, IxrariaApp.cachedItineraries.objects[0].description);
    }

    @Test
    public void guestLoginThenUpgradeKeepsTheGuestsItineraries() throws Exception {
        // From the launcher, the intro screen is closed by hand, and follow then picks up the
        // screen it leads to.
        host.launch();
        ((IntroActivity) host.top()).close.performClick();
        host.follow();
        host.click("游客试用");
        assertMainShows(host.app.getString(R.string.guest));
        assertEquals(1, AccountManager.get(host.app).getAccountsByType("ixraria.cc").length);
        String guestKey = preferences().getString("api_key", null);
        // Recorded so the upgrade can be shown to keep the same itinerary.
        int itineraryId = IxrariaApp.cachedItineraries.objects[0].id;

        // Request code -1: the user centre is opened without waiting for a result.
        host.start(new Intent(host.app, UserCenterActivity.class), host.top(), -1);
        host.click(host.app.getString(R.string.click_register));
        submit((LoginActivity) host.top(), "kept@example.com", "secret3");

        Store.User user = server.store().findUser("kept@example.com");
        // The registered user carries the guest's api key, so the guest account became this one
        // rather than being replaced.
        assertEquals(guestKey, user.apiKey);
        assertEquals("kept@example.com", preferences().getString("username", null));
        assertEquals(itineraryId, IxrariaApp.cachedItineraries.objects[0].id);
    }

    @Test
    public void weiboLoginRegistersANewUser() throws Exception {
        host.launch();
        ((IntroActivity) host.top()).close.performClick();
        host.follow();
        host.click("微博登录");

        // The Weibo name is whatever the sign-on stored in preferences; the main screen must show
        // that same name.
        String screenName = preferences().getString("screen_name", null);
        assertMainShows(screenName);
        assertEquals(1, AccountManager.get(host.app).getAccountsByType("ixraria.cc").length);
        assertEquals("微博", preferences().getString("oauth_provider", null));
        assertTrue(server.store().findUser(preferences().getString("username", null)).weiboUid != null);
    }

    @Test
    public void aSecondAccountIsRefused() throws Exception {
        // An account already stored in preferences; the authenticator screen is started directly,
        // with no caller.
        preferences().edit().putString("api_key", "key").putString("username", "user").apply();
        Activity auth = host.start(new Intent(host.app, AuthenticatorActivity.class), null, -1);

        // The screen finishes during creation, so AppHost does not print it.
        assertTrue(auth.isFinishing());
        assertEquals(host.app.getString(R.string.disallow_multiple_account), ShadowToast.getTextOfLatestToast());
    }

    /** The phone's SMS inbox, holding what the replacement backend sent to the number. */
    public static class SmsInbox extends StandInProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"body"});
            for (Store.Sms sms : server.store().sms(null)) {
                cursor.addRow(new Object[]{sms.body()});
            }
            return cursor;
        }
    }

    @Test
    public void phoneVerificationReadsTheSentCodeBack() throws Exception {
        // Registers the provider under the authority "sms", so the app's inbox queries reach
        // SmsInbox.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        Activity verify = host.start(new Intent(host.app, PhoneNumberVerificationActivity.class)
                .putExtra("phone", "13800138000").putExtra("action", "change_phone"), null, -1);
        // Advances the main looper's clock two seconds, so work the screen posted with a delay has
        // run before the field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String sent = server.store().sms("13800138000").get(0).body();
        String code = ((TextView) verify.findViewById(R.id.form_verification_code)).getText().toString();
        assertFalse(code.isEmpty());
        // The test never typed the code, so it must have come from the SMS the backend sent.
        assertTrue(sent.contains(code));
        host.click("提交");
        // Submitting must finish the screen with RESULT_OK and the code as the "code" extra.
        Intent result = shadowOf(verify).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(code, result.getStringExtra("code"));
    }
}
