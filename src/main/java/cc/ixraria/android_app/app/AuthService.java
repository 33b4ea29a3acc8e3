/*
 * Bound by the account manager, it hands out the binder of an AccountAuthenticator that it builds
 * once in onCreate.
 */
package cc.ixraria.android_app.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthService extends Service {
  private AccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    authenticator = new AccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
