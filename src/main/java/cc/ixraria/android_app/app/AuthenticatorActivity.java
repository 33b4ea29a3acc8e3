/*
 * Runs account sign-in: a guest account, a Weibo OAuth login, or a hand-off to LoginActivity for
 * password login or registration. Network work runs in ProgressTask subclasses that POST form data
 * and read the outcome from response headers. On success each task writes the API key and names to
 * the default shared preferences, then starts a profile task. A LoginActivity result adds the
 * system account and stores a result bundle. finish() then passes that bundle, or a cancellation,
 * back to the AccountAuthenticatorResponse taken from the launching intent.
 */
package cc.ixraria.android_app.app;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

public class AuthenticatorActivity extends SuperActivity {
  UMSocialService socialService =
      com.umeng.socialize.controller.UMServiceFactory.getUMSocialService("com.umeng.login", RequestType.SOCIAL);
  /**
   * Comes from the launching intent and is set to null once answered, so the caller is answered at
   * most once.
   */
  private AccountAuthenticatorResponse response = null;
  /**
   * Set by storeResult. When it is null at finish, the request is reported as canceled.
   */
  private Bundle result = null;

  @OptionalExtra
  boolean guest_register = false;

  /**
   * Supplies the random parts of guest emails and passwords.
   */
  Random random = new SecureRandom();

  class GuestLoginTask extends ProgressTask<Integer> {
    final AuthenticatorActivity activity = AuthenticatorActivity.this;
    /**
     * Both credentials are generated once, when the task is constructed, so a retry with a new
     * task registers a different guest.
     */
    String username = generateGuestEmail();
    String password = generateGuestPassword();
    String apiKey;

    Exception exception = null;

    /**
     * Runs on the UI thread after a successful registration. The account name shown is the
     * localized guest label whenever the username carries the guest email suffix. Removing
     * oauth_login marks this as a non-OAuth session.
     */
    void persistGuestSession() {
      PreferenceManager.getDefaultSharedPreferences(AuthenticatorActivity.this)
          .edit()
          .remove("sync_calendar")
          .putString("api_key", apiKey)
          .putString("username", username)
          .putString("accountName",
              username.endsWith("@guest.travel.example") ?
              getString(R.string.guest) : username)
          .remove("oauth_login")
          .apply();
      // The profile task receives this task and the inherited preferences, and carries on from the
      // saved key and username.
      new AuthProfileTask(this, username, apiKey, preferences).execute();
    }

    protected void handleRegisterResult(Integer result) {
      super.onPostExecute(result);
      // A thrown exception takes priority. In that case result is null and is never unboxed.
      if (exception != null) {
        IxrariaApp.reportError(this, exception);
        Toast.makeText(
            AuthenticatorActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
      } else if (result != 0) {
        Toast.makeText(AuthenticatorActivity.this, R.string.network_error,
                      Toast.LENGTH_SHORT).show();
      } else {
        persistGuestSession();
      }
    }

    protected Integer registerInBackground(Void[] voids) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(
            ApiHelper.rewrite("https://travel.example/useraccount/mobile_register/?version=1.4.1&platform=android"))
            .openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
        // Both values are URL-encoded into an application/x-www-form-urlencoded body. Closing the
        // writer sends the request before the headers are read.
        osw.write(String.format("username=%s&password=%s",
                                URLEncoder.encode(username, "utf-8"),
                                URLEncoder.encode(password, "utf-8")));
        osw.close();
        // If the header is missing or not numeric, Integer.valueOf throws. The catch records the
        // error and the method returns null, which handleRegisterResult reports as a network
        // error.
        Integer result = Integer.valueOf(connection.getHeaderField("Auth-Response"));
        apiKey = connection.getHeaderField("API-Key");
        return result;
      } catch (Exception e) {
        exception = e;
      } finally {
        if (connection != null) connection.disconnect();
      }
      return null;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
      return registerInBackground(voids);
    }

    @Override
    protected void onPostExecute(Integer result) {
      handleRegisterResult(result);
    }
  }

  class WeiboLoginTask extends ProgressTask<Integer> {
    final AuthenticatorActivity activity = AuthenticatorActivity.this;
    String uid, token, apiKey, username;
    boolean guestRegistered = false;

    Exception exception = null;

    /**
     * Saves the OAuth session. The display name is read from the screen_name preference at this
     * moment, with "" when it is absent.
     */
    void persistSession() {
      PreferenceManager.getDefaultSharedPreferences(AuthenticatorActivity.this)
          .edit()
          .putString("api_key", apiKey)
          .putString("username", username)
          .putString("accountName",
                     preferences.getString("screen_name", ""))
          .remove("sync_calendar")
          .putBoolean("oauth_login", true)
          .apply();

      // The progress stays up until ScreenNameProfileTask dismisses it.
      showProgressDialog(this);
      new ScreenNameProfileTask(this, username, apiKey, preferences).execute();
    }

    WeiboLoginTask(String uid, String token) {
      this.uid = uid;
      this.token = token;
    }

    /**
     * First tries to log in with the Weibo uid and token. If the server answers with a nonzero
     * code, it posts the same body to the guest-register endpoint instead. The API key, username
     * and final code are all read from whichever connection ran last.
     */
    protected Integer loginInBackground(Void[] voids) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(
            ApiHelper.rewrite("https://travel.example/useraccount/oauth/login/weibo/?version=1.4.1&platform=android"))
            .openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
        osw.write(String.format("mobile=1&uid=%s&token=%s",
                                URLEncoder.encode(uid, "utf-8"),
                                URLEncoder.encode(token, "utf-8")));
        osw.close();
        Integer result = Integer.valueOf(connection.getHeaderField("Auth-Response"));
        // No account is linked to this Weibo login yet: register a new one.
        if (result != 0) {
          // Recorded so that handleLoginResult runs the first-signup social steps on the UI
          // thread.
          guestRegistered = true;
          // Each endpoint gets its own connection, so the login connection is closed before the
          // register one opens.
          connection.disconnect();
          connection = (HttpURLConnection) new URL(
              ApiHelper.rewrite("https://travel.example/useraccount/oauth/register/weibo/guest/?version=1.4.1&platform=android"))
              .openConnection();
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          osw = new OutputStreamWriter(connection.getOutputStream());
          osw.write(String.format("mobile=1&uid=%s&token=%s",
                                  URLEncoder.encode(uid, "utf-8"),
                                  URLEncoder.encode(token, "utf-8")));
          osw.close();
          result = Integer.valueOf(connection.getHeaderField("Auth-Response"));
        }
        apiKey = connection.getHeaderField("API-Key");
        username = connection.getHeaderField("Username");
        return result;
      } catch (Exception e) {
        exception = e;
      } finally {
        if (connection != null) connection.disconnect();
      }
      return null;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
      return loginInBackground(voids);
    }

    @Override
    protected void onPostExecute(Integer result) {
      handleLoginResult(result);
    }

    protected void handleLoginResult(Integer result) {
      super.onPostExecute(result);
      // Only for a new account: it follows the given Weibo uid, suppresses the SDK toast, sets a
      // share image and text, and shares them directly to Sina Weibo.
      if (guestRegistered) {
        socialService.follow(AuthenticatorActivity.this, com.umeng.socialize.bean.SHARE_MEDIA.SINA, null,
            "YOUR_WEIBO_UID");
        socialService.getConfig().closeToast();
        socialService.setShareMedia(new UMImage(AuthenticatorActivity.this, R.drawable.weibo_share_image));
        socialService.setShareContent(
            "告别手动整理旅行行程的日子，我用#行程助手#管理所有出行信息，从预订邮件和短信自动生成" +
            "行程单，天气，地图，航班状态一应俱全，很方便哦。立即下载：https://download.example/app");
        socialService.directShare(AuthenticatorActivity.this, com.umeng.socialize.bean.SHARE_MEDIA.SINA, null);
      }
      if (exception != null) {
        IxrariaApp.reportError(this, exception);
        Toast.makeText(
            AuthenticatorActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
      } else {
        // Code 0 saves the session. Code 1 shows a login error. Any other code is ignored
        // silently.
        switch (result) {
          default:
            break;
          case 1:
            Toast.makeText(AuthenticatorActivity.this, R.string.login_error,
                Toast.LENGTH_SHORT).show();
            break;
          case 0:
            persistSession();
            break;
        }
      }
    }
  }

  public final void storeResult(Bundle result) {
    this.result = result;
  }

  @Override
  public void finish() {
    // The response is present only when the account manager launched this activity. It gets the
    // stored bundle, or ERROR_CODE_CANCELED when no login finished.
    if (response != null) {
      if (result != null) {
        response.onResult(result);
      } else {
        response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
      }
      response = null;
    }
    // commit() writes synchronously, so sync_calendar is cleared before the activity finishes.
    PreferenceManager.getDefaultSharedPreferences(this)
        .edit().remove("sync_calendar").commit();
    super.finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_authenticator);

    ViewInjector.injectActivity(this);
    // A guest registration goes straight to the register screen. Both take the account manager's
    // response.
    response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
    // Tells the account manager that the request is still in progress while this screen is shown.
    if (response != null) response.onRequestContinued();
    // Request code 0 is shared with the login and register buttons, so onActivityResult handles
    // all three the same way.
    if (guest_register) {
      startActivityForResult(
          new Intent(this, LoginActivity.class)
              .putExtra("isRegister", true)
              .putExtra("guestRegister", true), 0);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
  }

  @Override
  public void onResume() {
    super.onResume();
    com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    // A saved API key means an account already exists. Unless this is a guest upgrade, the screen
    // closes and nothing is sent back, so finish reports cancellation.
    if (preferences.getString("api_key", null) != null && !guest_register) {
      Toast.makeText(this, R.string.disallow_multiple_account, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  public void login(View view) {
    startActivityForResult(
        new Intent(this, LoginActivity.class).putExtra("isRegister", false), 0);
  }

  public void register(View view) {
    startActivityForResult(
        new Intent(this, LoginActivity.class).putExtra("isRegister", true), 0);
  }

  void login(String username) {
    AccountManager accountManager = AccountManager.get(getApplicationContext());
    // Adds the app's single account with no password and no user data, then builds the bundle that
    // finish hands to the account manager. The account type is the literal "ixraria.cc".
    accountManager.addAccountExplicitly(IxrariaApp.instance.getAccount(), null, null);

    Intent intent = new Intent();
    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "ixraria.cc");
    storeResult(intent.getExtras());

    finish();
  }

  public void guestLogin(View view) {
    new GuestLoginTask().execute();
  }

  public void weiboLogin(final View view) {
    // The button is disabled before the OAuth flow starts. The view is passed to SinaAuthListener
    // together with this activity.
    view.setEnabled(false);
    socialService.getConfig().setSsoHandler(new SinaSsoHandler());
    socialService.doOauthVerify(this, com.umeng.socialize.bean.SHARE_MEDIA.SINA, new SinaAuthListener(this, view));
  }

  /**
   * Formats the ANDROID_ID hash and a random int as two zero-padded 8-digit hex fields. For
   * example, hash 0x1a2b3c4d and random 255 give "1a2b3c4d000000ff" plus the guest suffix.
   * Negative ints print as their two's-complement hex.
   */
  String generateGuestEmail() {
    return String.format(
        "%08x%08x",
        Settings.Secure.getString(
            getContentResolver(),
            Settings.Secure.ANDROID_ID).hashCode(),
        random.nextInt()) + "@guest.travel.example";
  }

  String generateGuestPassword() {
    // %16x pads with spaces, not zeros. For example, 255 becomes 14 spaces followed by "ff", and a
    // negative long fills all 16 digits.
    return String.format("%16x", random.nextLong());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Forwards the result to the Sina SSO handler registered for this request code, if there is
    // one, so the Weibo OAuth flow can finish.
    com.umeng.socialize.sso.UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
    if (ssoHandler != null) ssoHandler.authorizeCallBack(requestCode, resultCode, data);

    // LoginActivity reports success as result code 1 together with the account name.
    if (requestCode == 0 && resultCode == 1) {
      login(data.getStringExtra("accountName"));
    } else if (guest_register) {
      finish();
    }
  }
}
