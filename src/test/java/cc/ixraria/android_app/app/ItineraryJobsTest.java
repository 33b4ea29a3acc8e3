/*
 * Drives the itinerary screens end to end under Robolectric. Each test signs in through the
 * screens, walks to a page by tapping shown text, and acts through menus, dialogs and list rows.
 * It then checks three places together: the backend's Store, the app's in-memory cache of
 * itineraries, and the views or toasts on the top screen. Every helper action that may start a
 * screen ends with host.follow, so the top of host's stack is current before the next assertion.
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
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.server.Store;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The itinerary page's jobs, from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryJobsTest extends JobTest {
    /**
     * Fixture users and items, made anew before each test by addTheTokyoItinerary in the store
     * that JobTest started for that test.
     */
    Store.User me, ann;
    Store.Itinerary tokyo;
    Store.Trip flight, temple;

    @Before
    public void addTheTokyoItinerary() {
        // Assigning user as well makes signIn() sign in as me, the owner of the itinerary and its
        // trips; the second user exists to be invited, listed as a traveller and found among
        // contacts.
        user = me = store.createUser("me@example.com", PASSWORD);
        ann = store.createUser("ann@example.com", "secret2");
        ann.nickname = "安";
        tokyo = store.addItinerary(me, "东京之旅", null);
        // The day is five days after today in Store.CHINA's zone, so the trips stay in the future
        // whatever day the tests run; the same day string builds every time below.
        String day = LocalDate.now(Store.CHINA).plusDays(5).toString();
        // Both trips are filed under tokyo through its resource URI, and later tests read them
        // back from tokyo.trips by these type names.
        flight = store.addTrip(me, "flighttrip", tokyo.resourceUri(), Map.of("flight_number", "CA925",
                "depart_time", day + "T09:00:00", "arrival_time", day + "T13:00:00",
                "depart_airport", "首都机场(PEK)", "arrival_airport", "成田机场(NRT)"));
        temple = store.addTrip(me, "customactivity", tokyo.resourceUri(), Map.of("activity_name", "浅草寺",
                "activity_time", day + "T16:00:00", "activity_place", "浅草"));
    }

    /** From the start to the page of the Tokyo itinerary, through its folder on the main page. */
    ItineraryDetailActivity openTokyo() throws Exception {
        signIn();
        tap("东京之旅");
        // The tap on the folder's text starts the detail activity; the cast fails the test if
        // anything else ends up on top.
        return (ItineraryDetailActivity) host.top();
    }

    /**
     * Long-presses the nearest long-clickable ancestor of the shown text, then idles the main
     * looper for half a second so delayed work from the press runs. The text must be shown, or
     * view is null.
     */
    void longPress(String text) throws Exception {
        View view = shown(text);
        // Climbs from the text view to the row that takes long clicks.
        while (!view.isLongClickable())
            view = (View) view.getParent();
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Clicks a menu item of the top activity through its shadow, then follows whatever screen or
     * dialog that opened.
     */
    void menu(int id) throws Exception {
        shadowOf(host.top()).clickMenuItem(id);
        host.follow();
    }

    /**
     * The latest dialog Robolectric saw, cast to MaterialDialog; call it only right after an
     * action that opens one.
     */
    MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button of the latest dialog and follows what that starts, so server
     * calls and screen changes it sets off are done before the test asserts.
     */
    void ok() throws Exception {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        host.follow();
    }

    /**
     * The detail fragment in the top activity's container; valid only while an
     * ItineraryDetailActivity is on top, or the cast fails.
     */
    ItineraryDetailFragment page() {
        return (ItineraryDetailFragment) ((ItineraryDetailActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /**
     * Reads IxrariaApp's static cache, so it sees what the app holds in memory rather than what
     * the server has.
     */
    Itinerary cached(int id) {
        return IxrariaApp.cachedItineraries.findItinerary(id);
    }

    /**
     * Finds one of my itineraries on the server by description, first match wins, or null. This is
     * how tests reach itineraries the app created, whose id they can't know.
     */
    Store.Itinerary serverItinerary(String description) {
        for (Store.Itinerary it : store.itinerariesOf(me))
            if (it.description.equals(description))
                return it;
        return null;
    }

    @Test
    public void theDetailPageShowsTheItineraryFromTheServer() throws Exception {
        ItineraryDetailActivity detail = openTokyo();

        assertEquals("东京之旅", detail.getSupportActionBar().getTitle());
        assertNotNull(shown("中国国航CA925"));
        assertNotNull(shown("浅草寺"));
        // Both sub-itineraries, the flight and the activity, must reach the cache.
        assertEquals(2, com.google.common.collect.Iterables.size(cached(tokyo.id).getAllSubItineraries()));
        // Opening the page also writes the itinerary to a file named by its id in the itinerary
        // cache folder.
        assertTrue(new File(CacheDirs.getItineraryDir(host.app), String.valueOf(tokyo.id)).exists());
    }

    @Test
    public void theFlightAndHotelRowsLieAtTheirPlaces() throws Exception {
        String day = LocalDate.now(Store.CHINA).plusDays(5).toString();
        // A hotel with given coordinates on the fixtures' day, added before the page opens so it
        // loads with the rest.
        store.addTrip(me, "hotelstay", tokyo.resourceUri(), Map.of("hotel_name", "东京帝国酒店", "hotel_lat", 35.6725,
                "hotel_lng", 139.7584, "checkin_date", day, "checkout_date", LocalDate.parse(day).plusDays(1).toString()));
        openTokyo();

        // Collects each event row that has a location as a lat,lng string, in page order.
        List<String> places = new ArrayList<>();
        for (ItineraryDetailFragment.Event row : page().events)
            if (row.location != null)
                places.add(row.location.lat + "," + row.location.lng);
        // The first pair is in none of the fields given here, so it comes with the flight row. The
        // hotel's given pair is expected twice. Three pairs in all mean the activity row carries
        // no location.
        assertEquals(List.of("40.0799,116.6031", "35.6725,139.7584", "35.6725,139.7584"), places);
    }

    /** The page as a reminder or a calendar event opens it in a new process: no list in memory. */
    ItineraryDetailActivity openInANewProcess(Store.Itinerary it) throws Exception {
        // Dropping the static cache mimics a fresh process, so the page starts without the list
        // the main screen loaded.
        IxrariaApp.cachedItineraries = null;
        // The id travels as a string extra, as the reminder or calendar intent carries it.
        host.start(new Intent(host.app, ItineraryDetailActivity.class).putExtra("id", String.valueOf(it.id)), host.top(), -1);
        host.follow();
        return (ItineraryDetailActivity) host.top();
    }

    @Test
    public void aPageOpenedBeforeTheInvitationIsAcceptedLoadsOnRefreshAndRenames() throws Exception {
        // The second user owns seoul and invites me. Until the invitation is accepted, loading it
        // fails and the load_failed toast shows.
        Store.Itinerary seoul = store.addItinerary(ann, "首尔之行", null);
        Store.Invitation invitation = store.invite(ann, me, seoul, null);
        signIn();
        ItineraryDetailActivity detail = openInANewProcess(seoul);
        assertEquals(host.app.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        // Reset here, so the final zero toast count covers only the refresh and the rename.
        ShadowToast.reset();

        // After acceptance, the refresh through the menu loads the itinerary into the same page
        // that failed at first.
        store.accept(invitation);
        menu(R.id.action_refresh);
        assertEquals("首尔之行", detail.getSupportActionBar().getTitle());
        menu(R.id.action_edit);
        ((TextView) dialog().findViewById(R.id.text)).setText("首尔三日游");
        ok();
        assertEquals("首尔三日游", seoul.description);
        assertEquals("首尔三日游", detail.getSupportActionBar().getTitle());
        assertEquals(0, ShadowToast.shownToastCount());
        // The rename also rewrote the cached itinerary file.
        assertTrue(Files.readString(new File(CacheDirs.getItineraryDir(host.app), String.valueOf(seoul.id)).toPath()).contains("首尔三日游"));
    }

    @Test
    public void forceRefreshLoadsAgainWhatIsCached() throws Exception {
        signIn();
        // The name changes on the server only, after sign-in has cached the old one. The string
        // extra force_refresh makes the page show the server's name and update the cache.
        tokyo.description = "东京（改）";
        host.start(new Intent(host.app, ItineraryDetailActivity.class)
                .putExtra("id", String.valueOf(tokyo.id)).putExtra("force_refresh", "true"), host.top(), -1);
        host.follow();

        assertEquals("东京（改）", ((ItineraryDetailActivity) host.top()).getSupportActionBar().getTitle());
        assertEquals("东京（改）", cached(tokyo.id).description);
    }

    @Test
    public void aCalendarEventOpensItsItemOnThePageOnce() throws Exception {
        signIn();
        // The URI carries the itinerary id, the encoded description and the encoded trip resource
        // URI as path segments. Uri.encode keeps the Chinese text and any slash in the resource
        // URI from splitting segments.
        String uri = "ixraria://view_event/" + tokyo.id + "/" + Uri.encode("东京之旅") + "/" + Uri.encode(temple.resourceUri());
        // The calendar's custom-event action, with the URI in customAppUri, as the calendar would
        // send it.
        host.start(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")
                .setClass(host.app, ItineraryDetailActivity.class).putExtra("customAppUri", uri), host.top(), -1);
        host.follow();

        assertTrue(host.top() instanceof EventDetailActivity);
        assertEquals(temple.resourceUri(), host.top().getIntent().getStringExtra("resource_uri"));
        // Closing the item's page must leave the itinerary page on top without opening the item
        // again, which is the once in the test's name.
        host.top().finish();
        host.follow();
        assertTrue(host.top() instanceof ItineraryDetailActivity);
    }

    @Test
    public void theAddMenuOpensAFormForThisItinerary() throws Exception {
        ItineraryDetailActivity detail = openTokyo();
        // floating_button opens the add menu as a dialog.
        page().floating_button.performClick();
        host.follow();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertFalse(menu.findViewById(R.id.itinerary_add_button).isShown()); // only on the main page

        // Picking a custom event starts the form for a result. The intent is read from the shadow
        // rather than followed, so the test can answer it itself.
        menu.findViewById(R.id.new_event_custom).performClick();
        Intent form = shadowOf(detail).getNextStartedActivity();
        assertEquals(EditCustomActivity.class.getName(), form.getComponent().getClassName());
        // The form gets this itinerary's id as an int extra and its description as a string.
        assertEquals(tokyo.id, form.getIntExtra("itinerary", 0));
        assertEquals("东京之旅", form.getStringExtra("description"));

        // Answering with temple's resource URI and idling the looper makes the page smooth-scroll
        // to a row, which must be temple's.
        shadowOf(detail).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("resource_uri", temple.resourceUri()));
        shadowOf(Looper.getMainLooper()).idle();
        int row = shadowOf(page().schedule_list).getSmoothScrolledPosition();
        assertEquals(temple.resourceUri(), page().events.get(row).item.resource_uri);
    }

    @Test
    public void aNewItineraryIsPostedAndListedOnTheMainPage() throws Exception {
        MainActivity main = signIn();
        // On the main page the fragment is also an ItineraryDetailFragment, and there its add menu
        // shows the new-itinerary button.
        ItineraryDetailFragment home = (ItineraryDetailFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        home.floating_button.performClick();
        host.follow();
        ShadowDialog.getLatestDialog().findViewById(R.id.itinerary_add_button).performClick();
        host.follow();
        ((TextView) dialog().findViewById(R.id.text)).setText("大阪");
        ok();

        // Found by description because the server chose the id. The new itinerary must also be
        // cached, shown and scrolled to on the main list.
        Store.Itinerary osaka = serverItinerary("大阪");
        assertNotNull(osaka);
        assertEquals("大阪", cached(osaka.id).description);
        assertNotNull(shown("大阪"));
        assertEquals(osaka.id, home.events.get(shadowOf(home.schedule_list).getSmoothScrolledPosition()).itineraryId);
    }

    @Test
    public void renamingPutsTheNewNameAndTheTitleFollows() throws Exception {
        ItineraryDetailActivity detail = openTokyo();
        menu(R.id.action_edit);
        TextView name = (TextView) dialog().findViewById(R.id.text);
        // The edit dialog starts filled with the current name.
        assertEquals("东京之旅", name.getText().toString());
        name.setText("东京五日游");
        ok();

        assertEquals("东京五日游", tokyo.description);
        assertEquals("东京五日游", detail.getSupportActionBar().getTitle());
        assertEquals("东京五日游", cached(tokyo.id).description);
        menu(R.id.action_edit); // the page now holds the renamed itinerary
        assertEquals("东京五日游", ((TextView) dialog().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void deletingRemovesItOnTheServerAndClosesThePage() throws Exception {
        openTokyo();
        // Deleting must also delete the trips on the server, drop the itinerary from the cache and
        // return to the main screen.
        menu(R.id.action_delete);
        ok();

        assertNull(store.itinerary(tokyo.id));
        assertNull(store.trip(flight.resourceUri()));
        assertNull(cached(tokyo.id));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void anItineraryAlreadyGoneOnTheServerCountsAsDeleted() throws Exception {
        openTokyo();
        store.deleteItinerary(tokyo); // 404 from now on
        // A delete that meets an itinerary already gone is still handled as done: the cache is
        // cleared and the page closes.
        menu(R.id.action_delete);
        ok();

        assertNull(cached(tokyo.id));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void selectedItemsAreDeletedTogether() throws Exception {
        openTokyo();
        // The long press starts selection with the activity, the plain tap adds the flight, and
        // delete_selected asks once for both.
        longPress("浅草寺");
        tap("中国国航CA925");
        page().delete_selected.performClick();
        host.follow();
        ok();

        // tokyo.trips maps a trip type to its list; both lists empty means both deletes reached
        // the server.
        assertTrue(tokyo.trips.get("flighttrip").isEmpty());
        assertTrue(tokyo.trips.get("customactivity").isEmpty());
        assertNull(shown("浅草寺"));
        // The cached copy loses the flight too.
        assertEquals(0, cached(tokyo.id).flighttrip.length);
    }

    @Test
    public void moveIsDisabledWhileAFolderIsSelected() throws Exception {
        signIn();
        // Selecting a folder on the main page disables moving; calling moveSelected directly must
        // still start no screen.
        longPress("东京之旅");
        ItineraryDetailFragment home = (ItineraryDetailFragment) ((MainActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        assertFalse(home.move_selected.isEnabled());
        home.moveSelected();
        assertNull(shadowOf(host.top()).getNextStartedActivity());
    }

    @Test
    public void aSelectedItemMovesToAnotherItineraryWhichThenOpens() throws Exception {
        // The default itinerary is the target. The picker's child row for it is found by the title
        // string used for that itinerary.
        Store.Itinerary inbox = store.defaultItinerary(me);
        openTokyo();
        longPress("浅草寺");
        page().move_selected.performClick();
        host.follow();
        MoveTripToItineraryActivity picker = (MoveTripToItineraryActivity) host.top();
        clickChild(picker.expandable_list, host.app.getString(R.string.title_fragment_itineray_detail));
        ok();

        // The trip now belongs to inbox. The app opens inbox's page with its id as a string extra
        // and caches inbox with the moved activity.
        assertEquals(inbox, temple.itinerary);
        assertTrue(tokyo.trips.get("customactivity").isEmpty());
        assertTrue(host.top() instanceof ItineraryDetailActivity);
        assertEquals(String.valueOf(inbox.id), host.top().getIntent().getStringExtra("id"));
        assertEquals(1, cached(inbox.id).customactivity.length);
    }

    @Test
    public void anItineraryMadeInTheMovePickerIsListedThere() throws Exception {
        openTokyo();
        longPress("浅草寺");
        page().move_selected.performClick();
        host.follow();
        // The picker's own new menu makes an itinerary; after OK the picker stays on top and lists
        // it.
        menu(R.id.action_new);
        ((TextView) dialog().findViewById(R.id.text)).setText("大阪");
        ok();

        assertNotNull(serverItinerary("大阪"));
        assertTrue(host.top() instanceof MoveTripToItineraryActivity);
        assertNotNull(shown("大阪"));
    }

    /** Taps the child row of an expandable list that shows this text. */
    void clickChild(ExpandableListView list, String text) throws Exception {
        // Searches only the rows currently laid out. getChildAt indexes visible children, so the
        // adapter position adds the first visible position: the third child (i 2) with position 4
        // first visible is item 6. A row scrolled out of view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (find(row, text) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                host.follow();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void mergingMovesTheTripsIntoTheTargetAndDropsTheOthers() throws Exception {
        Store.Itinerary kyoto = store.addItinerary(me, "京都", null);
        // A second itinerary with a hotel, to be merged into tokyo.
        Store.Trip ryokan = store.addTrip(me, "hotelstay", kyoto.resourceUri(), Map.of("hotel_name", "柊家",
                "checkin_date", "2030/05/01", "checkout_date", "2030/05/03"));
        signIn();
        // The merge screen starts directly, with the target id as an int extra. Its result code is
        // read from its shadow at the end.
        Activity merge = host.start(new Intent(host.app, MergeItineraryActivity.class).putExtra("toId", tokyo.id), host.top(), -1);
        clickChild(((MergeItineraryActivity) merge).expandable_list, "京都");
        // OK asks for the merged description. After it, kyoto is gone from store and cache, and
        // its hotel belongs to tokyo.
        menu(R.id.action_ok);
        ((TextView) dialog().findViewById(R.id.itinerary_description)).setText("关西与东京");
        ok();

        assertNull(store.itinerary(kyoto.id));
        assertEquals(tokyo, ryokan.itinerary);
        assertEquals("关西与东京", tokyo.description);
        assertNull(cached(kyoto.id));
        assertEquals(1, cached(tokyo.id).hotelstay.length);
        assertEquals(Activity.RESULT_OK, shadowOf(merge).getResultCode());
    }

    @Test
    public void sharingSendsTheShortLink() throws Exception {
        ItineraryDetailActivity detail = openTokyo();
        // Share is not followed. The chooser intent comes from the shadow, and the send intent is
        // its EXTRA_INTENT, whose text must end with the itinerary's short link.
        shadowOf(detail).clickMenuItem(R.id.action_share);

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("东京之旅", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://travelapp.example/t/" + tokyo.shorturl));
    }

    /** The device's contacts with e-mail addresses; a selection's arguments filter name or address. */
    public static class Contacts extends StandInProvider {
        /**
         * Two fixed rows of display name and address. The _ID column is the row index plus one, so
         * ids start at 1.
         */
        static final String[][] ROWS = {{"安", "ann@example.com"}, {"Bob", "bob@example.com"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Email.DISPLAY_NAME, Email.DATA, Email._ID});
            for (int i = 0; i < ROWS.length; i++) {
                // Only the first selection argument counts, with its % signs removed, so a LIKE
                // pattern such as %abc% becomes the substring test abc. With no arguments part is
                // empty and every row matches. The selection string itself is never read.
                String part = args == null ? "" : args[0].replace("%", "");
                if (ROWS[i][0].contains(part) || ROWS[i][1].contains(part))
                    cursor.addRow(new Object[]{ROWS[i][0], ROWS[i][1], i + 1});
            }
            return cursor;
        }
    }

    /** On the export screen, adds an address through the picker: typed, or a contact's row. */
    void pickEmail(String typed, boolean takeContact) throws Exception {
        // Opens the picker through the export screen's add-address text.
        tap("添加邮箱");
        PickEmailActivity picker = (PickEmailActivity) host.top();
        picker.email.setText(typed);
        if (takeContact) {
            ListView suggestions = picker.auto_complete;
            // Polls up to 50 times, 20 ms apart (about one second), idling the main looper each
            // time so the contacts result gets delivered, then clicks the first suggestion.
            for (int i = 0; i < 50 && suggestions.getChildCount() == 0; i++) {
                Thread.sleep(20); // the contacts load off the main thread
                shadowOf(Looper.getMainLooper()).idle();
            }
            suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        } else {
            // Without a contact, the picker's OK takes whatever was typed, even an empty field.
            shadowOf(picker).clickMenuItem(R.id.action_ok);
        }
        host.follow();
    }

    List<Path> exports() throws Exception {
        // Exports land in an exports folder inside the test's data folder. Before any export there
        // is no such folder, and the list is empty.
        Path dir = data.getRoot().toPath().resolve("exports");
        if (!Files.isDirectory(dir))
            return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Only .xls files count, so the outbox.txt beside them is left out.
            return files.filter(p -> p.toString().endsWith(".xls")).toList();
        }
    }

    @Test
    public void exportMailsTheSpreadsheetToAPickedContact() throws Exception {
        // Registers Contacts under the contacts authority so the picker's query reaches it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        openTokyo();
        menu(R.id.action_export);
        // Typing part of the name and taking the first suggestion adds that contact's address to
        // the export screen.
        pickEmail("ann", true);
        assertNotNull(shown("ann@example.com"));
        menu(R.id.action_ok);

        assertEquals(host.app.getString(R.string.itinerary_export_success), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ItineraryDetailActivity);
        // The spreadsheet must hold the itinerary's name and both items. The outbox file records
        // the recipient.
        String sheet = Files.readString(exports().get(0));
        assertTrue(sheet.contains("东京之旅") && sheet.contains("CA925") && sheet.contains("浅草寺"));
        assertTrue(Files.readString(new File(data.getRoot(), "exports/outbox.txt").toPath()).contains("ann@example.com"));
    }

    @Test
    public void exportAnswersParameterErrorAndMissingItinerary() throws Exception {
        openTokyo();
        menu(R.id.action_export);
        pickEmail("", false); // OK on an empty field: no address at all
        menu(R.id.action_ok);
        assertEquals(host.app.getString(R.string.itinerary_export_parameter_error), ShadowToast.getTextOfLatestToast());

        pickEmail("bob@example.com", false);
        // With a valid address, deleting the itinerary on the server makes the export answer
        // not-exist. The export screen stays on top and no file is written.
        store.deleteItinerary(tokyo);
        menu(R.id.action_ok);
        assertEquals(host.app.getString(R.string.itinerary_export_itinerary_not_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ItineraryExportActivity);
        assertTrue(exports().isEmpty());
    }

    @Test
    public void theTravellersPageListsOwnerAndTravellers() throws Exception {
        // The second user accepts before the page opens, so the travellers page lists them by
        // address and nickname beside the owner.
        store.accept(store.invite(me, ann, tokyo, null));
        openTokyo();
        menu(R.id.action_invite);

        assertTrue(host.top() instanceof ItineraryTravellersActivity);
        assertNotNull(shown("me@example.com"));
        assertNotNull(shown("安"));
        assertNotNull(shown("ann@example.com"));
    }

    @Test
    public void anInvitationReachesTheInviteesMessagesAndAcceptingAddsThem() throws Exception {
        openTokyo();
        menu(R.id.action_invite);
        // From the travellers page to the invite screen. Tapping the nickname asks for
        // confirmation with a text built from it.
        tap("邀请同行者");
        assertTrue(host.top() instanceof InviteActivity);
        tap("安");
        assertEquals("邀请安一起出行？", dialog().getContentView().getText().toString());
        ok();

        assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
        // The invitation reaches the invitee as a message naming the itinerary; accepting it adds
        // tokyo to their itineraries.
        Store.Message message = store.messagesOf(ann).get(0);
        assertTrue(message.content().contains("东京之旅"));
        store.accept(message.invitation());
        assertTrue(store.itinerariesOf(ann).contains(tokyo));
    }

    @Test
    public void fromTheEventPageTheInvitationIsToTheItem() throws Exception {
        signIn();
        // Started directly, as the event page would start it. resource_uri names the flight, so
        // the invitation is to that trip alone.
        host.start(new Intent(host.app, InviteActivity.class).putExtra("resource_uri", flight.resourceUri())
                .putExtra("invite_url", "https://trip-app.example" + "/trip/accept_invite_trip/flighttrip/" + flight.inviteToken)
                .putExtra("description", "CA925"), host.top(), -1);
        tap("安");
        ok();

        Store.Invitation invitation = store.messagesOf(ann).get(0).invitation();
        assertEquals(flight, invitation.trip);
        store.accept(invitation);
        // Accepting makes the invitee a traveller of the flight but not of tokyo.
        assertTrue(flight.travellers.contains(ann));
        assertFalse(tokyo.travellers.contains(ann));
    }
}
