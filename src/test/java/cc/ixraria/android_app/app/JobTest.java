package cc.ixraria.android_app.app;

import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cc.ixraria.server.Server;
import cc.ixraria.server.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the job tests share: each test runs the app as a fresh process against a replacement
 * backend of its own (ixraria.server), with a data folder of its own (ixraria.data), signs in
 * through the screens, and stands in for the phone's own content providers. A subclass's own
 * {@code @Before} and {@code @After} methods need names of their own: one named startServer or
 * stopServer would hide these, which then would not run.
 */
abstract class JobTest {
    /** The password each test gives the account it signs in with. */
    static final String PASSWORD = "secret1";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    /** Static, so the stand-in providers (which Android makes, not the test) can reach it too. */
    static Server server;
    Store store;
    AppHost host;
    /** The account signIn() signs in with; each test class creates it with PASSWORD. */
    Store.User user;

    @Before
    public void startServer() throws Exception {
        // Cleared before as well as after, so neither an earlier test nor this one leaves
        // animations behind.
        freshAnimations();
        // Set before Server.start and before the app launches, so anything that reads the property
        // at start sees this test's folder.
        System.setProperty("ixraria.data", data.getRoot().getPath());
        // Port 0 lets the system pick a free port; server.url() then gives the address actually
        // bound.
        server = Server.start(0);
        System.setProperty("ixraria.server", server.url());
        store = server.store();
        // The host writes its output into a buffer that nothing reads.
        host = new AppHost(null, new PrintStream(new ByteArrayOutputStream()));
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("ixraria.server");
        System.clearProperty("ixraria.data");
        server.stop();
        freshAnimations();
    }

    /**
     * NineOldAndroids keeps its running animations and its frame handler per thread, and schedules
     * no frame while that list is not empty; the looper's queue is emptied between tests, so a
     * leftover animation would freeze every later one, and a handler would stay bound to the
     * looper of the test that made it. A fresh process has neither.
     */
    static void freshAnimations() throws Exception {
        // Finds every ThreadLocal field of ValueAnimator by reflection rather than by name, and
        // removes the current thread's value. f.get(null) reads them as static fields.
        for (Field f : com.nineoldandroids.animation.ValueAnimator.class.getDeclaredFields()) {
            if (f.getType() == ThreadLocal.class) {
                f.setAccessible(true);
                ((ThreadLocal<?>) f.get(null)).remove();
            }
        }
    }

    // ---- signing in through the screens ----

    /** From the launcher past the intro to the account screen, then its button with this label. */
    LoginActivity openLoginForm(String button) throws Exception {
        ((IntroActivity) host.launch()).close.performClick();
        host.follow();
        host.click(button);
        return (LoginActivity) host.top();
    }

    /** Fills in the login form and sends it; the host follows what it starts. */
    void submit(LoginActivity form, String email, String password) throws Exception {
        form.email.setText(email);
        form.password.setText(password);
        form.login_submit.performClick();
        host.follow();
    }

    /** Signs user in from the launcher through the login form; the main screen loads the itineraries. */
    MainActivity signIn() throws Exception {
        // Uses user's username with the shared PASSWORD, so user must have been created with
        // PASSWORD.
        submit(openLoginForm("登录"), user.username, PASSWORD);
        return (MainActivity) host.top();
    }

    /** Turns the device: Android makes the top screen again from its saved state. */
    void rotate() throws Exception {
        // Recreates the activity at the top of host's stack through its controller, then follows
        // what it starts.
        host.stack.get(host.stack.size() - 1).controller.recreate();
        host.follow();
    }

    // ---- the backend's data ----

    /** A map from key/value pairs, as the backend's items take their fields. */
    static Map<String, Object> fields(Object... keysAndValues) {
        // Takes the arguments two at a time, key then value; LinkedHashMap keeps the order they
        // were given in.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    /** The backend's city of this name. */
    Store.City city(String name) {
        // Tries ids 1 to 99 and returns the first city with exactly this name. It fails the test
        // if none in that range matches.
        for (int id = 1; id < 100; id++) {
            Store.City city = store.city(id);
            if (city != null && city.name().equals(name)) {
                return city;
            }
        }
        throw new AssertionError("no city " + name);
    }

    // ---- finding and tapping on the top screen ----

    /** The shown view whose text contains text, in view's tree. */
    static View find(View view, String text) {
        // Depth-first in child order. A shown TextView matches by substring, a hidden view's whole
        // subtree is skipped, and the first match wins.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view.isShown() && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The shown view on the top screen whose text contains text. */
    View shown(String text) {
        return find(host.top().getWindow().getDecorView(), text);
    }

    /** Taps the view with this text on the top screen, or the row of a list holding it. */
    void tap(String text) throws Exception {
        View view = shown(text);
        assertNotNull("no " + text, view);
        // Climbs until a view has a click listener or is a direct child of a list. A list row is
        // clicked through its AdapterView, so item listeners get the row's position and id.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        host.follow();
    }

    // ---- the phone's content providers ----

    /** A stand-in for one of the phone's content providers: it holds nothing but what a subclass adds. */
    abstract static class StandInProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Reports the provider loaded. The other defaults answer nothing: a null cursor and
            // type, no insert, zero rows changed.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A stand-in provider kept in one SQLite table: a query reads the table, an insert adds a row. */
    abstract static class SingleTableProvider extends StandInProvider {
        final String table;
        final String columns;
        SQLiteDatabase db;

        SingleTableProvider(String table, String columns) {
            this.table = table;
            this.columns = columns;
        }

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes an in-memory database, so each provider instance
            // starts empty.
            db = SQLiteDatabase.create(null);
            // table and columns go into the SQL as they are, so subclasses pass plain column
            // definitions.
            db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // selection and args go to SQLite unchanged; uri is not read.
            return db.query(table, projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row's id from insert to the given uri, the usual way a provider
            // reports an added row.
            return ContentUris.withAppendedId(uri, db.insert(table, null, values));
        }
    }
}
