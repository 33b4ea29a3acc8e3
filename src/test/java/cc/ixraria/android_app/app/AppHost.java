/*
 * Keeps a stack of Screen records, bottom to top, that start and finishTop push and pop while
 * driving Robolectric activity controllers. A test calls follow after each action: it runs queued
 * main-thread work, then turns pending account additions, recorded activity starts and finishing
 * activities into stack changes until a pass finds none. A finished screen's result reaches its
 * caller through the Screen's caller and requestCode. The constructor changes process-wide state
 * (a permission, the static itinerary cache, the device id and the AsyncTask executor), so each
 * test gets a fresh host.
 */
package cc.ixraria.android_app.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts each activity the
 * app starts, hands results back to the activity that asked for them, and answers the app's
 * AccountManager.addAccount by binding AuthService, asking its authenticator and starting the
 * intent it returns. Each new screen's visible text is printed and, with a screen directory, saved
 * as a PNG.
 */
class AppHost {
    /**
     * One started activity, plus what finishTop needs to return its result: the activity that
     * asked, its request code (negative when none) and the intent it was started with.
     */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is the bottom screen, and top() is the last entry.
     */
    final List<Screen> stack = new ArrayList<>();
    /**
     * null turns pictures off; text is printed either way.
     */
    final File screenDir;
    final PrintStream out;
    /**
     * Counts pictures across the whole run, so file names sort in the order screens appeared.
     */
    int shots;

    AppHost(File screenDir, PrintStream out) {
        this.screenDir = screenDir;
        this.out = out;
        // The system's account service may call an authenticator; the app's own code may not.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Each run is a fresh process: nothing is in memory yet.
        IxrariaApp.cachedItineraries = null;
        // A device has an id; the app builds guest names from it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e6f");
        // Background work runs as soon as it is started, so each step ends in a settled state.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the shown view with this text on the top screen, then follows what it starts. */
    void click(String text) throws Exception {
        // Searches the top screen's whole window; a missing text fails the test and names the
        // screen.
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + top().getClass().getSimpleName());
        }
        // performClick runs the listener at once; follow then handles whatever it started or
        // finished.
        view.performClick();
        follow();
    }

    static View find(View view, String text) {
        // A hidden view hides its whole subtree, so its children are not searched.
        if (!view.isShown()) {
            return null;
        }
        // Only an exact match of the whole text counts; buttons are found because Button is a
        // TextView. Children are searched in order, so the first depth-first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the launcher activity, as tapping the app's icon does, and follows what it starts. */
    Activity launch() throws Exception {
        // The launcher intent already names its activity, so start needs no resolving.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, null, -1);
        follow();
        return top();
    }

    Activity top() {
        // null once every screen has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs pending work, then starts, finishes and reports screens until nothing changes. */
    void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Runs everything queued on the main looper so far, before the recorded starts are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // Non-null once the app has called AccountManager.addAccount; the authenticator's
            // intent is started from the top screen, as the system would do.
            Bundle addAccountOptions = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
            if (addAccountOptions != null) {
                top().startActivity(askAuthenticator(addAccountOptions));
                changed = true;
            }
            // Plain startActivity calls arrive here too, with request code -1, which finishTop
            // treats as wanting no result.
            ShadowActivity.IntentForResult started = top() == null ? null
                    : shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                // The same start is also queued at application level; it is taken off there as
                // well, so that queue holds no stale entry.
                shadowOf(app).getNextStartedActivity();
                start(started.intent, top(), started.requestCode);
                changed = true;
            } else if (top() != null && top().isFinishing()) {
                finishTop();
                changed = true;
            }
        }
    }

    Activity start(Intent intent, Activity caller, int requestCode) throws Exception {
        // CLEAR_TASK tears down every screen without returning results, so the new screen becomes
        // the only one.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            // The screen below is only paused; finishTop resumes it when it is back on top.
            stack.get(stack.size() - 1).controller.pause();
        }
        if (intent.getComponent() == null) {
            // An implicit intent is resolved against the package manager, and the intent keeps the
            // resolved component.
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Pushed before setup, so show and the next follow treat it as top even if it finishes
        // while being created.
        stack.add(new Screen(controller, caller, requestCode, intent));
        // setup takes the activity through create, start, resume and visible.
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        // An activity that finished during creation is not printed; follow pops it on its next
        // pass.
        if (!controller.get().isFinishing()) {
            show();
        }
        return controller.get();
    }

    void finishTop() throws Exception {
        Screen screen = stack.remove(stack.size() - 1);
        Activity finished = screen.controller.get();
        screen.controller.pause().stop().destroy();
        if (stack.isEmpty()) {
            return;
        }
        Screen below = stack.get(stack.size() - 1);
        // A result goes back only to a caller directly below and only for a non-negative request
        // code; receiveResult gets the intent the finished screen was started with.
        if (screen.caller == below.controller.get() && screen.requestCode >= 0) {
            ShadowActivity result = shadowOf(finished);
            shadowOf(screen.caller).receiveResult(screen.intent, result.getResultCode(), result.getResultIntent());
        }
        // The screen below is visible again, so it is resumed and printed once more.
        below.controller.resume();
        show();
    }

    /** The host's part of AccountManager.addAccount: the app's authenticator answers with an intent. */
    Intent askAuthenticator(Bundle options) throws Exception {
        // A new service on each call; onBind with the authenticator action returns the
        // authenticator's binder.
        AuthService service = Robolectric.setupService(AuthService.class);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-slot array, so the anonymous response can store into it. The first result is the
        // authenticator's immediate answer carrying an intent; any later one is the final answer
        // of the screen that intent opened.
        final Bundle[] answer = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                if (answer[0] == null) {
                    answer[0] = result;
                } else {
                    answerApp(result.getString(AccountManager.KEY_ACCOUNT_NAME));
                }
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // An error completes the app's waiting call with no account name.
                answerApp(null);
            }
        }, "ixraria.cc", null, null, options);
        // The authenticator must answer through onResult before addAccount returns, or answer[0]
        // is null here.
        return answer[0].getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * The authenticator's screen has answered: the AccountManager call the app is waiting on
     * completes, and its callback runs.
     */
    void answerApp(String accountName) {
        try {
            Object accountManager = shadowOf(AccountManager.get(app));
            // pendingAddFuture is static, hence the null target; it holds the future of the app's
            // waiting addAccount call.
            Field pending = accountManager.getClass().getDeclaredField("pendingAddFuture");
            pending.setAccessible(true);
            Object future = pending.get(null);
            // No call is waiting, so there is nothing to complete.
            if (future == null) {
                return;
            }
            Field result = future.getClass().getDeclaredField("resultBundle");
            result.setAccessible(true);
            ((Bundle) result.get(future)).putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
            // Cleared before completing, so the same future is not completed twice.
            pending.set(null, null);
            // start takes the future's superclass as its parameter type, so it is looked up by
            // that type.
            Method start = accountManager.getClass().getDeclaredMethod("start", future.getClass().getSuperclass());
            start.setAccessible(true);
            start.invoke(accountManager, future);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the top screen's visible text and saves its picture. */
    void show() throws Exception {
        Activity activity = top();
        View root = activity.getWindow().getDecorView();
        out.println("== " + activity.getClass().getSimpleName());
        printText(root);
        // Pictures need a laid-out window of non-zero size; createBitmap rejects a zero width or
        // height.
        if (screenDir != null && root.getWidth() > 0 && root.getHeight() > 0) {
            screenDir.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Example: if the third picture saved is of MainActivity, it becomes
            // 03-MainActivity.png.
            File file = new File(screenDir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            // try-with-resources closes the stream even if compress throws.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.println("   (" + file.getPath() + ")");
        }
    }

    void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped, so only visible words are printed, each indented by three
            // spaces.
            if (text.length() > 0) {
                out.println("   " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
