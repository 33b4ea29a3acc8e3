/*
 * Shows a travel schedule as a date-grouped list: either one itinerary's bookings, or, on the main
 * page, the flagged itinerary's bookings mixed with folder rows for every other cached itinerary.
 * Load tasks started in onResume or from the refresh menu item end in showItinerary, which calls
 * buildEvents to flatten flights, trains, hotels, car rentals and custom activities into Event
 * rows. buildEvents then sorts the rows and numbers them within each calendar day, and
 * ItineraryAdapter renders them. A long press starts a selection mode whose positions live in
 * selectedPositions. From there the edit bar can move the chosen bookings or bulk-delete them on
 * the server and in the cache. One-shot requests such as opening an event, scrolling to a trip or
 * creating a trip travel through fragment arguments and are removed once acted on.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.TripBulkOperationRequest;
import cc.ixraria.android_app.app.task.ItineraryFetchTask;
import cc.ixraria.android_app.app.task.ItineraryListTask;
import cc.ixraria.android_app.app.task.ItineraryTask;
import cc.ixraria.android_app.app.util.AirlineTables;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.ShareHelper;
import cc.ixraria.android_app.app.util.TrainTypeRegistry;
import cc.ixraria.android_app.app.view.PullToLoadMoreListView;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment behind both the main schedule page and a single itinerary page; main_page picks which
 * menu, which load tasks and whether the pull-to-view-history header is active.
 */
public class ItineraryDetailFragment extends SuperFragment implements View.OnClickListener {
	/*
	 * Parameters set at creation time
	 */
	@OptionalExtra String id;
	/**
	 * Resource URI of a booking to open once events are built; openPendingEvent clears it after a
	 * match, and it stays set if nothing matches.
	 */
	@OptionalExtra String view_event = null;
	/**
	 * Any non-null value makes onResume run a full load task instead of the lighter refresh one;
	 * it can also be set from a stored preference flag in onCreateView, and it is cleared after
	 * one use.
	 */
	@OptionalExtra String force_refresh = null;
	/**
	 * When false, buildEvents leaves out past bookings of the flagged itinerary and past
	 * itineraries, and counts them for the pull header text.
	 */
	@OptionalExtra boolean view_history = true;
	/**
	 * True for the main schedule page: inflates the main menu, loads the whole itinerary list and
	 * enables the pull header.
	 */
	@OptionalExtra boolean main_page = false;
	/**
	 * Asks showItinerary to open the create dialog once, on the first successful display.
	 */
	@OptionalExtra boolean createTrip = false;

	/*
	 * Startup configurations
	 */
	SharedPreferences preferences;
	/**
	 * Credentials copied from the hosting SuperActivity in onCreateView and passed to every
	 * network task below.
	 */
	String username, apiKey;
	/**
	 * Resource strings and format patterns read once in onCreate; buildEvents and ItineraryAdapter
	 * read them, so the adapter must not be built before onCreate.
	 */
	String checkinText, checkoutText, pickupText, dropoffText, locationFormat, eventTimeFormat,
			shortDateFormat, weekdayDateFormat, checkinDaysFormat, startDateNone, startDateFormat;

	// Request code used when starting trip creation for a result
	final int REQUEST_CREATE_TRIP = 0;

	/*
	 * UI variables
	 */
	@InjectView ImageView floating_button;
	@InjectView View floating_button_container;
	@InjectView PullToLoadMoreListView schedule_list;
	@InjectView View empty_view, empty_view_contents;
	@InjectView SwipeRefreshLayout swipe_refresh;
	/**
	 * Posted with a 500 ms delay by showRefreshDelayed; kept as one instance so the same runnable
	 * can be removed if loading ends first.
	 */
	final Runnable showRefresh = new ShowRefreshRunnable(this);
	/**
	 * Edit bar and its two buttons appear only in selection mode; onCreateView routes both buttons
	 * to onClick.
	 */
	@InjectView View edit_bar, move_selected, delete_selected;
	/**
	 * Non-null only while the selection action mode runs; exitSelectionMode finishes it and sets
	 * it back to null.
	 */
	android.support.v7.view.ActionMode actionMode;
	/**
	 * Once true, the adapter draws rows with selection icons instead of booking icons.
	 */
	boolean selectionActive;
	/**
	 * Pull header inflated in onCreateView; buildEvents writes its text, so buildEvents depends on
	 * onCreateView having run.
	 */
	View headerView;
	/**
	 * Kept from onCreateView because ItineraryAdapter.getView inflates rows with it.
	 */
	LayoutInflater inflater;

	public static ItineraryDetailFragment newInstance(Bundle params) {
		ItineraryDetailFragment instance = new ItineraryDetailFragment();
		instance.setArguments(params);
		return instance;
	}

	/*
	 * Data source and its index
	 */
	Itinerary itinerary;
	/**
	 * Flat row list rebuilt by buildEvents; adapter positions and the keys of selectedPositions
	 * are indexes into it.
	 */
	public ArrayList<Event> events = new ArrayList<Event>();
	/**
	 * Created on the first non-null showItinerary; afterwards only notified of changes.
	 */
	ItineraryAdapter adapter;

	/**
	 * Turns on the options menu and resolves every display string once, before any list is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		checkinText = getString(R.string.hotel_checkin);
		checkoutText = getString(R.string.hotel_checkout);
		pickupText = getString(R.string.carrental_pickup);
		dropoffText = getString(R.string.carrental_dropoff);
		locationFormat = getString(R.string.location_format);
		shortDateFormat = getString(R.string.short_date_format);
		eventTimeFormat = getString(R.string.event_time_format);
		weekdayDateFormat = getString(R.string.date_format_with_weekday);
		checkinDaysFormat = getString(R.string.hotel_checkin_days);
		startDateNone = getString(R.string.itinerary_start_date_none);
		startDateFormat = getString(R.string.itinerary_start_date_format);
	}

	/**
	 * Inflates and injects views, copies the session from the activity and wires the list, then
	 * consumes any stored force-refresh flag.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;

		final View contentView = inflater.inflate(R.layout.fragment_itinerary_detail, container, false);
		ViewInjector.injectFragment(this, contentView);
		username = ((SuperActivity) getActivity()).username;
		apiKey = ((SuperActivity) getActivity()).apiKey;
		preferences = ((SuperActivity) getActivity()).preferences;

		// The swipe gesture is turned off; the spinner is only shown and hidden from code by the
		// refresh tasks.
		swipe_refresh.setEnabled(false);

		// Converts 80 dp to pixels for the row height; at a display density of 2.0 this gives 160
		// px.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
		TextView placeholderView = new TextView(getActivity());
		placeholderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
		placeholderView.setText("loading");
		headerView = inflater.inflate(R.layout.pull_to_view_history_header, null);

		// The list pulls this header into view; the listeners handle the pull and loading more
		// rows.
		schedule_list.setPullView(headerView);
		schedule_list.setOnPullListener(new ItineraryDetailScrollListener(this));
		schedule_list.setOnLoadMoreListener(new LoadMoreListener(this));
		// Pulling to see history is only possible on the main page.
		schedule_list.setPullEnabled(main_page);

		move_selected.setOnClickListener(this);
		delete_selected.setOnClickListener(this);
		// A single itinerary checks its own key "force_refresh_" plus its id, and the main page
		// checks the plain key. Either flag is removed right after being read, so it forces only
		// one full reload.
		if (id != null) {
			if (preferences.getBoolean("force_refresh_" + id, false)) {
				force_refresh = "true";
				preferences.edit().remove("force_refresh_" + id).apply();
			}
		} else if (main_page && preferences.getBoolean("force_refresh", false)) {
			force_refresh = "true";
			preferences.edit().remove("force_refresh").apply();
		}

		return contentView;
	}

	/**
	 * Main page and itinerary page use different menu resources, so both sets of ids reach
	 * onOptionsItemSelected.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (main_page) {
			inflater.inflate(R.menu.main, menu);
		} else {
			inflater.inflate(R.menu.itinerary_detail, menu);
		}
	}

	/**
	 * Sends analytics events and dispatches menu actions; every action except refresh needs a
	 * loaded itinerary.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true lets the overflow item open its submenu without other handling.
		if (item.getItemId() == R.id.action_more) {
			return true;
		}

		// With nothing loaded only refresh works; any other item shows a toast and reports the
		// item as unhandled.
		if (itinerary == null) {
			if (item.getItemId() == R.id.action_refresh) {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_refresh");
				if (main_page) {
					new RefreshItineraryListTask().execute();
				} else {
					new RefreshItineraryTask().execute();
				}
				return true;
			}
			Toast.makeText(getActivity(), R.string.itinerary_is_null, Toast.LENGTH_SHORT).show();
			return false;
		}

		switch (item.getItemId()) {
			case R.id.action_edit: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_edit");
				editItinerary(itinerary);
				return true;
			}
			case R.id.action_share: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_share");
				// The shared text carries a link built from the itinerary's short URL code.
				String url = "https://travelapp.example/t/" + itinerary.shorturl;
				ShareHelper.shareText(getActivity(), itinerary.description, getString(R.string.itinerary_share_text), url);
				return true;
			}
			case R.id.action_invite: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_invite");
				startActivity(
						new Intent(getActivity(), ItineraryTravellersActivity.class)
								.putExtra("itineraryId", itinerary.id));
				return true;
			}
			case R.id.action_delete: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_delete");
				// Deleting waits for confirmation; DeleteItineraryClickListener takes over from
				// the dialog's buttons.
				new MaterialDialog.Builder(getActivity())
						.content(getString(R.string.confirm_deleting, itinerary.description))
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.callback(new DeleteItineraryClickListener(this))
						.show();
				return super.onOptionsItemSelected(item);
			}
			case R.id.action_refresh: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_refresh");
				if (main_page) {
					new RefreshItineraryListTask().execute();
				} else {
					new RefreshItineraryTask().execute();
				}
				return true;
			}
			case R.id.action_cost: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_cost");
				startActivity(
						new Intent(getActivity(), ItineraryCostActivity.class)
								.putExtra("itineraryId", itinerary.id));
				return true;
			}
			case R.id.action_export: {
				com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "action_export");
				startActivity(
						new Intent(getActivity(), ItineraryExportActivity.class)
								.putExtra("itineraryId", itinerary.id));
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens a rename dialog filled with the current description; RenameItineraryClickListener gets
	 * the itinerary and applies the new text when the user confirms.
	 */
	void editItinerary(final Itinerary itinerary) {
		// Setup content
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View editContent = inflater.inflate(R.layout.dialog_edit_text, null);
		TextView describe = (TextView) editContent.findViewById(R.id.text);
		describe.append(itinerary.description);

		final MaterialDialog editDialog =
				new MaterialDialog.Builder(getActivity())
						.customView(editContent, false)
						.title(R.string.dialog_edit_itinerary_title)
						.positiveText(R.string.dialog_ok)
						.negativeText(R.string.dialog_cancel)
						.callback(new RenameItineraryClickListener(this, itinerary))
						.build();
		// The focus listener gets a reference to the dialog built just above, so it must be
		// attached before show.
		editContent.findViewById(R.id.text).setOnFocusChangeListener(new EditDialogFocusListener(this, editDialog));
		editDialog.show();
	}

	/**
	 * Central display step that every successful load goes through. A null itinerary shows only
	 * the empty view. Otherwise it records the id, sets the title, rebuilds rows, then runs any
	 * one-shot create or scroll request left in the arguments.
	 */
	void showItinerary(Itinerary itinerary) {
		this.itinerary = itinerary;
		// The floating button container is shown even when there is no itinerary; its click
		// listener is set only when there is one.
		floating_button_container.setVisibility(View.VISIBLE);

		if (itinerary == null) {
			empty_view.setVisibility(View.VISIBLE);
		} else {
			floating_button.setOnClickListener(new AddItineraryClickListener(this));
			empty_view.setVisibility(View.GONE);
			// Later refreshes and restoreItinerary use this id, and it is also stored as the last
			// viewed itinerary.
			id = String.valueOf(itinerary.id);
			preferences.edit().putString("last_viewed_itinerary", id).apply();
			SuperActivity activity = (SuperActivity) getActivity();
			if (activity != null) {
				// The flagged itinerary is the main schedule and gets a fixed title; any other
				// itinerary is titled by its description.
				if (itinerary.flag) {
					activity.getSupportActionBar().setTitle(R.string.title_fragment_itineray_detail);
				} else {
					activity.getSupportActionBar().setTitle(itinerary.description);
				}
			}

			// buildEvents only appends, so the old rows must be cleared first or every booking
			// would appear twice.
			events.clear();
			buildEvents(itinerary);
			// On the first display the adapter is created and the empty view is checked directly.
			// The observer only reacts to later change notifications, so this first check is
			// needed.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				schedule_list.setAdapter(adapter = new ItineraryAdapter());
				adapter.registerDataSetObserver(new EmptyViewObserver(this));
				if (adapter.getCount() == 0) {
					empty_view.setVisibility(View.VISIBLE);
				}
			}

			// The flag is cleared in both the field and the arguments, so showing the itinerary
			// again does not reopen the create dialog.
			if (createTrip) {
				createTrip();
				createTrip = false;
				getArguments().remove("createTrip");
			}

			// Scroll targets are written into the arguments by onActivityResult and
			// NewItineraryTask. They are removed after one attempt, found or not, so later
			// rebuilds do not jump.
			String scrollToTrip = getArguments().getString(SCROLL_TO_TRIP);
			int scrollToItinerary = getArguments().getInt(SCROLL_TO_ITINERARY, 0);
			if (scrollToTrip != null || scrollToItinerary != 0) {
				scrollToTrip(scrollToTrip, scrollToItinerary);
			}
			getArguments().remove(SCROLL_TO_TRIP);
			getArguments().remove(SCROLL_TO_ITINERARY);
		}
	}

	/**
	 * Argument keys for the one-shot scroll requests read in showItinerary.
	 */
	private static final String SCROLL_TO_TRIP = "scrollToTrip", SCROLL_TO_ITINERARY = "scrollToItinerary";

	/**
	 * After a trip is created, its resource URI is stored as the scroll target. When the fragment
	 * is resumed the list is rebuilt at once; otherwise the target waits in the arguments for the
	 * next showItinerary.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CREATE_TRIP && resultCode == Activity.RESULT_OK) {
			getArguments().putString(SCROLL_TO_TRIP, data.getStringExtra("resource_uri"));
			if (isResumed()) {
				showItinerary(itinerary);
			}
		}
	}

	/**
	 * Matches the trip URI first and only then the itinerary id. It scrolls to the first matching
	 * row and gives up quietly when nothing matches.
	 */
	void scrollToTrip(String resourceUri, int itineraryId) {
		if (resourceUri != null) {
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).item != null && events.get(i).item.resource_uri.equals(resourceUri)) {
					schedule_list.post(new ScrollToPositionRunnable(this, i));
					return;
				}
			}
		}
		if (itineraryId != 0) {
			for (int i = 0; i < events.size(); i++) {
				if (events.get(i).itineraryId == itineraryId) {
					schedule_list.post(new DelayedScrollRunnable(this, i));
					return;
				}
			}
		}
	}

	/**
	 * Posts the selected booking ids to the bulk delete endpoint, then removes the same bookings
	 * from the in-memory itinerary and the itinerary cache. The constructor shows the progress
	 * dialog, so the task must be built while the fragment is attached.
	 */
	class BulkDeleteTask extends AsyncTask<Void, Void, Void> {
		final ItineraryDetailFragment fragment = ItineraryDetailFragment.this;
		TripBulkOperationRequest request;
		Exception error;
		SuperActivity activity;

		BulkDeleteTask(TripBulkOperationRequest request) {
			activity = (SuperActivity) getActivity();
			activity.showProgressDialog(this);
			this.request = request;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				// The body is form-encoded: the request's string form, the API key and the
				// username, each encoded through ApiHelper.encodeParam.
				URL url = new URL(ApiHelper.rewrite("https://travelapp.example/trip/bulkdelete/?version=1.4.1&platform=android"));
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(String.format("list=%s&api_key=%s&username=%s",
						ApiHelper.encodeParam(request.toString()),
						ApiHelper.encodeParam(apiKey),
						ApiHelper.encodeParam(username)));
				writer.close();
				int responseCode = connection.getResponseCode();
				// Any status other than 200 becomes an exception, so onPostExecute treats it like
				// a network failure.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException("response code is " + responseCode);
				}
			} catch (Exception e) {
				// The failure is reported and stored; onPostExecute only looks at this field to
				// choose between updating and showing a toast.
				IxrariaApp.reportError(this, e);
				error = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void ignored) {
			// Each booking type is checked against its own id array in the request, so ids of
			// different types never clash.
			if (error == null) {
				for (Itinerary.FlightTrip trip : itinerary.flighttrip) {
					if (com.google.common.primitives.Ints.contains(request.flighttrip, trip.id)) {
						itinerary.removeItinerary(trip);
					}
				}
				for (Itinerary.CarRental event : itinerary.carrental) {
					if (com.google.common.primitives.Ints.contains(request.carrental, event.id)) {
						itinerary.removeItinerary(event);
					}
				}
				for (Itinerary.TrainTrip event : itinerary.traintrip) {
					if (com.google.common.primitives.Ints.contains(request.traintrip, event.id)) {
						itinerary.removeItinerary(event);
					}
				}
				for (Itinerary.HotelStay event : itinerary.hotelstay) {
					if (com.google.common.primitives.Ints.contains(request.hotelstay, event.id)) {
						itinerary.removeItinerary(event);
					}
				}
				for (Itinerary.CustomActivity event : itinerary.customactivity) {
					if (com.google.common.primitives.Ints.contains(request.customactivity, event.id)) {
						itinerary.removeItinerary(event);
					}
				}

				// Selected folder rows were whole itineraries, so their ids are deleted from the
				// shared cache in one commit.
				ItineraryList.Editor editor = IxrariaApp.cachedItineraries.edit();
				for (int id : request.itinerary) {
					editor.deleteId(id);
				}
				editor.commit();

				// Rows are rebuilt from the changed itinerary the same way showItinerary does it,
				// and selection mode is left afterwards.
				events.clear();
				itinerary.onLoaded();
				buildEvents(itinerary);
				exitSelectionMode();
				// The updated itinerary is saved on a separate thread so the UI thread does not
				// wait for it.
				new Thread(new ItinerarySaveRunnable(this)).start();
			} else {
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			// The progress dialog is dismissed on both success and failure.
			activity.dismissProgressDialog();
		}
	}

	/**
	 * Turns the selected positions into one request holding per-type id arrays. Sets remove
	 * duplicates: selecting both the check-in and check-out rows of one hotel stay gives a single
	 * hotel id. A row without an item is a folder row and adds its itinerary id.
	 */
	TripBulkOperationRequest buildBulkRequest() {
		TripBulkOperationRequest request = new TripBulkOperationRequest();
		HashSet<Integer>
				hotelIds = new HashSet<Integer>(),
				trainIds = new HashSet<Integer>(),
				flightIds = new HashSet<Integer>(),
				carIds = new HashSet<Integer>(),
				activityIds = new HashSet<Integer>(),
				itineraryIds = new HashSet<Integer>();
		// Only the keys are read; unselected positions are deleted from selectedPositions rather
		// than set to false.
		for (int i = 0; i < selectedPositions.size(); i++) {
			Event event = adapter.getEvent(selectedPositions.keyAt(i));
			if (event.item != null) {
				if (event.item instanceof Itinerary.HotelStay) {
					hotelIds.add(event.item.id);
				}
				if (event.item instanceof Itinerary.TrainTrip) {
					trainIds.add(event.item.id);
				}
				if (event.item instanceof Itinerary.FlightTrip) {
					flightIds.add(event.item.id);
				}
				if (event.item instanceof Itinerary.CarRental) {
					carIds.add(event.item.id);
				}
				if (event.item instanceof Itinerary.CustomActivity) {
					activityIds.add(event.item.id);
				}
			} else {
				itineraryIds.add(event.itineraryId);
			}
		}
		request.hotelstay = com.google.common.primitives.Ints.toArray(hotelIds);
		request.traintrip = com.google.common.primitives.Ints.toArray(trainIds);
		request.flighttrip = com.google.common.primitives.Ints.toArray(flightIds);
		request.carrental = com.google.common.primitives.Ints.toArray(carIds);
		request.customactivity = com.google.common.primitives.Ints.toArray(activityIds);
		request.itinerary = com.google.common.primitives.Ints.toArray(itineraryIds);
		return request;
	}

	/**
	 * Opens the move screen for the selected bookings. If any folder row is selected, nothing
	 * happens, matching the disabled move button.
	 */
	public void moveSelected() {
		TripBulkOperationRequest request = buildBulkRequest();
		if (request.itinerary.length == 0) {
			com.umeng.analytics.MobclickAgent.onEventValue(getActivity(), "ItineraryScheduleBulkMove", null, selectedPositions.size());
			String title;
			// One selected row uses its own title for the move screen; several use a count string,
			// for example 3 rows give the move title formatted with 3.
			if (selectedPositions.size() == 1) {
				title = adapter.getEvent(selectedPositions.keyAt(0)).title;
			} else {
				title = getString(R.string.move_confirm_title, selectedPositions.size());
			}
			// Selection mode ends before the move screen starts, so the list is back to normal
			// when the user returns.
			exitSelectionMode();
			startActivity(
					new Intent(getActivity(), MoveTripToItineraryActivity.class)
							.putExtra("fromId", itinerary.id)
							.putExtra("title", title)
							.putExtra("moveTripList", request));
		}
	}

	/**
	 * Builds the request and a title the same way as moveSelected, but folder rows are allowed,
	 * then asks for confirmation. BulkOperationConfirmListener gets the request to act on.
	 */
	void deleteSelected() {
		com.umeng.analytics.MobclickAgent.onEventValue(getActivity(), "ItineraryScheduleBulkDelete", null, selectedPositions.size());
		String title;
		if (selectedPositions.size() == 1) {
			title = adapter.getEvent(selectedPositions.keyAt(0)).title;
		} else {
			title = getString(R.string.move_confirm_title, selectedPositions.size());
		}
		final TripBulkOperationRequest request = buildBulkRequest();
		new MaterialDialog.Builder(getActivity())
				.title(getString(R.string.confirm_deleting, title))
				.positiveText(R.string.dialog_ok)
				.negativeText(R.string.dialog_cancel)
				.callback(new BulkOperationConfirmListener(this, request))
				.show();
	}

	/**
	 * Picks the itinerary to show from the cache after a list load. A single-itinerary page looks
	 * up its numeric id, which must parse as an integer. The main page, or an id that is not
	 * found, falls back to the first flagged itinerary and copies its id. If nothing matches, the
	 * field keeps its old value.
	 */
	void restoreItinerary() {
		if (!main_page) {
			int itineraryId = Integer.valueOf(id);
			for (Itinerary itinerary : IxrariaApp.cachedItineraries.objects) {
				if (itinerary.id == itineraryId) {
					this.itinerary = itinerary;
					return;
				}
			}
		}

		for (Itinerary itinerary : IxrariaApp.cachedItineraries.objects) {
			if (itinerary.flag) {
				this.itinerary = itinerary;
				this.id = String.valueOf(this.itinerary.id);
				return;
			}
		}
	}

	/**
	 * Routes clicks from the edit bar buttons wired in onCreateView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.move_selected:
				moveSelected();
				break;
			case R.id.delete_selected:
				deleteSelected();
				break;
		}
	}

	/**
	 * Opens the pending booking once rows exist. The field and the argument are both cleared
	 * before opening, so a later rebuild does not open it again.
	 */
	void openPendingEvent() {
		if (view_event != null) {
			for (Event event : events) {
				if (event.item != null && event.item.resource_uri.equals(view_event)) {
					view_event = null;
					getArguments().remove("view_event");
					openEvent(event);
					return;
				}
			}
		}
	}

	/**
	 * Starts the action mode and, over 200 ms, slides the edit bar up from one bar height below
	 * its place while the floating button fades and shrinks to nothing. The status bar color API
	 * exists only on Lollipop and later.
	 */
	void enterSelectionMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setStatusBarColor(
					getResources().getColor(R.color.action_mode_status_bar_background));
		}
		actionMode = ((SuperActivity) getActivity()).startSupportActionMode(new ItineraryActionModeCallback(this));
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(edit_bar, "translationY", new float[]{edit_bar.getLayoutParams().height, 0.0f}),
				ObjectAnimator.ofFloat(floating_button_container, "alpha", new float[]{1.0f, 0.0f}),
				ObjectAnimator.ofFloat(floating_button_container, "scaleX", new float[]{1.0f, 0.0f}),
				ObjectAnimator.ofFloat(floating_button_container, "scaleY", new float[]{1.0f, 0.0f})
		);
		set.addListener(new ShowEditBarAnimatorListener(this));
		set.setDuration(200).start();
	}

	/**
	 * Reverses enterSelectionMode: restores the status bar color, finishes the action mode and
	 * animates the edit bar down while the floating button grows back. It needs the adapter to
	 * exist because it redraws all rows.
	 */
	void exitSelectionMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setStatusBarColor(
					getResources().getColor(R.color.main_theme_dark));
		}
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}

		// Refresh the entire schedule.
		adapter.refreshEvents();

		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(edit_bar, "translationY", new float[]{0.0f, edit_bar.getLayoutParams().height}),
				ObjectAnimator.ofFloat(floating_button_container, "alpha", new float[]{0.0f, 1.0f}),
				ObjectAnimator.ofFloat(floating_button_container, "scaleX", new float[]{0.0f, 1.0f}),
				ObjectAnimator.ofFloat(floating_button_container, "scaleY", new float[]{0.0f, 1.0f})
		);
		set.addListener(new HideEditBarAnimatorListener(this));
		set.setDuration(200).start();
	}

	/*
	 * Positions selected in action mode
	 */
	SparseBooleanArray selectedPositions = new SparseBooleanArray();

	/**
	 * Toggles the selection of every row that shares the event's item and itinerary id. A hotel
	 * stay or car rental gives two rows with the same item, so both rows change together. The
	 * selected argument is the row's current state, so true means deselect.
	 */
	void setEventSelected(Event event, boolean selected) {
		for (int i = 0; i < events.size(); i++) {
			if (event.item == events.get(i).item && event.itineraryId == events.get(i).itineraryId) {
				// Only rows between the first visible position and the child count have views; a
				// row at list index i is child i minus the first visible position.
				int firstVisibleIndex = schedule_list.getFirstVisiblePosition();
				int childCount = schedule_list.getChildCount();
				if (selected) {
					// unselect
					selectedPositions.delete(i);
					// Removing the last selection leaves selection mode instead of animating the
					// row.
					if (selectedPositions.size() == 0) {
						exitSelectionMode();
					} else {
						if (i >= firstVisibleIndex && i < firstVisibleIndex + childCount) {
							BaseViewHolder holder = (BaseViewHolder) schedule_list.getChildAt(i - firstVisibleIndex)
									.findViewById(R.id.content_frame).getTag();
							holder.animateSelection(false);
						}
					}
				} else {
					// select
					selectedPositions.append(i, true);
					// The first selection enters the mode and animates every visible row. The
					// touched row turns to the selected icon and all others to the unselected one.
					if (!selectionActive) {
						enterSelectionMode();
						selectionActive = true;
						for (int j = 0; j < childCount; j++) {
							BaseViewHolder holder = (BaseViewHolder) schedule_list.getChildAt(j)
									.findViewById(R.id.content_frame).getTag();
							holder.animateSelection(j + firstVisibleIndex == i);
						}
					} else {
						if (i >= firstVisibleIndex && i < firstVisibleIndex + childCount) {
							BaseViewHolder holder = (BaseViewHolder) schedule_list.getChildAt(i - firstVisibleIndex)
									.findViewById(R.id.content_frame).getTag();
							holder.animateSelection(true);
						}
					}
				}
			}
		}
		// Keeps the action mode title equal to the number of selected positions.
		if (actionMode != null) {
			actionMode.setTitle(getString(R.string.selection_count, selectedPositions.size()));
		}

		// moving is disabled as soon as an itinerary is among the selection
		for (int i = 0; i < selectedPositions.size(); i++) {
			if (events.get(selectedPositions.keyAt(i)).item == null) {
				ViewHelper.setAlpha(move_selected, 0.3f);
				move_selected.setEnabled(false);
				return;
			}
		}
		ViewHelper.setAlpha(move_selected, 1.0f);
		move_selected.setEnabled(true);
	}

	/**
	 * A car rental gives two rows, pickup as type 0 and dropoff as type 1, both read in GMT+8.
	 * Each subtitle combines company and branch name through locationFormat.
	 */
	void addCarRentalEvents(Itinerary.CarRental event) {
		events.add(new Event(
				0, event, event.pickup_time, "GMT+8", pickupText, String.format(locationFormat, event.pickup.company, event.pickup.name), event.pickup.address)
				.setLocation(event.pickup.latitude, event.pickup.longitude));
		events.add(new Event(
				1, event, event.dropoff_time, "GMT+8", dropoffText, String.format(locationFormat, event.dropoff.company, event.dropoff.name), event.dropoff.address)
				.setLocation(event.dropoff.latitude, event.dropoff.longitude));
	}

	/**
	 * Only the departure becomes a row, using the flight's own offset as its zone. The first two
	 * characters of the flight number look up an airline name that is put in front; an unknown
	 * code leaves just the number. For "XY123" with the name N in the table, the title is N
	 * followed by XY123.
	 */
	void addFlightEvent(Itinerary.FlightTrip event) {
		String company = "";
		if (event.flight_number.length() >= 2) {
			String flightCode = event.flight_number.substring(0, 2);
			String name = AirlineTables.airlineNames.get(flightCode);
			if (name != null) {
				company = name;
			}
		}
		events.add(new Event(
				0, event, event.departDate, event.depart_time_offset, company + event.flight_number, event.depart_airport.airport_name, event.depart_airport.airport_addr)
				.setLocation(event.depart_airport.airport_lat, event.depart_airport.airport_lng));
	}

	/**
	 * Check-in and check-out become two rows. The stay length comes from both dates parsed as
	 * midnight in GMT+8, with '-' turned into '/' first. Three days apart is 259,200,000 ms,
	 * divided down to 3. A zero length or a parse failure shows the plain check-in text.
	 */
	void addHotelEvents(Itinerary.HotelStay event) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		long days = 0;
		try {
			Date checkout = dateFormat.parse(event.checkout_date.replace('-', '/'));
			Date checkin = dateFormat.parse(event.checkin_date.replace('-', '/'));
			days = (checkout.getTime() - checkin.getTime()) / 1000 / 60 / 60 / 24;
		} catch (ParseException e) {
			IxrariaApp.reportError(this, e);
			days = 0;
		}
		events.add(new Event(
				0, event, event.checkinDate, "GMT+8", days > 0 ? String.format(checkinDaysFormat, days) : checkinText, event.hotel_name.hotel_name, event.hotel_name.hotel_addr)
				.setLocation(event.hotel_name.hotel_lat, event.hotel_name.hotel_lng));
		events.add(new Event(
				1, event, event.checkoutDate, "GMT+8", checkoutText, event.hotel_name.hotel_name, event.hotel_name.hotel_addr)
				.setLocation(event.hotel_name.hotel_lat, event.hotel_name.hotel_lng));
	}

	/**
	 * Only the departure becomes a row. For numbers of two or more characters the first character
	 * looks up a train type name that is put in front of the number.
	 */
	void addTrainEvent(Itinerary.TrainTrip event) {
		String traintype = "";
		if (event.train_number.length() >= 2) {
			String typeCode = event.train_number.substring(0, 1);
			String name = TrainTypeRegistry.trainTypes.get(typeCode);
			if (name != null) {
				traintype = name;
			}
		}
		events.add(new Event(
				0, event, event.depart_time, "GMT+8", traintype + event.train_number, event.depart_station.name, event.depart_station.address)
				.setLocation(event.depart_station.lat, event.depart_station.lng));
	}

	/**
	 * One row per custom activity, titled by its name, with place and address below it.
	 */
	void addCustomActivityEvent(Itinerary.CustomActivity event) {
		events.add(new Event(
				0, event, event.activity_time, "GMT+8", event.activity_name, event.activity_place, event.activity_address)
				.setLocation(event.activity_lat, event.activity_lng));
	}

	/**
	 * Appends the rows for an itinerary, counts hidden ones for the pull header, sorts them and
	 * numbers each row within its day. Callers must clear events first.
	 */
	void buildEvents(Itinerary itinerary) {
		/*
		 * Also mark how many events are hidden and should be loaded
		 */

		// Midnight of today in GMT+8
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Midnight today in GMT+8 is the boundary between past and upcoming, whatever the device
		// zone is.
		Date todayStart = calendar.getTime();

		// Counts hidden bookings and itineraries, not rows: a hidden hotel stay adds 1 even though
		// it would show as two rows.
		int hiddenEvents = 0;
		for (Itinerary.CarRental event : itinerary.carrental) {
			// A booking is hidden only when history is off and the itinerary is flagged and the
			// booking starts at or before today's midnight; other itineraries show everything.
			if (view_history || !itinerary.flag || event.getStartTime().after(todayStart)) {
				addCarRentalEvents(event);
			} else {
				hiddenEvents++;
			}
		}
		for (Itinerary.FlightTrip event : itinerary.flighttrip) {
			if (view_history || !itinerary.flag || event.getStartTime().after(todayStart)) {
				addFlightEvent(event);
			} else {
				hiddenEvents++;
			}
		}
		for (Itinerary.HotelStay event : itinerary.hotelstay) {
			if (view_history || !itinerary.flag || event.getStartTime().after(todayStart)) {
				addHotelEvents(event);
			} else {
				hiddenEvents++;
			}
		}
		for (Itinerary.TrainTrip event : itinerary.traintrip) {
			if (view_history || !itinerary.flag || event.getStartTime().after(todayStart)) {
				addTrainEvent(event);
			} else {
				hiddenEvents++;
			}
		}
		for (Itinerary.CustomActivity event : itinerary.customactivity) {
			if (view_history || !itinerary.flag || event.getStartTime().after(todayStart)) {
				addCustomActivityEvent(event);
			} else {
				hiddenEvents++;
			}
		}
		// Only the flagged itinerary lists the other cached itineraries as folder rows. An
		// itinerary still running, which started before today's midnight and ends after it, is
		// dated today so it sorts among current rows.
		if (itinerary.flag) {
			for (Itinerary current : IxrariaApp.cachedItineraries.objects) {
				current.onLoaded();
				if (!current.flag) {
					if (view_history || current.end_date.after(todayStart)) {
						events.add(new Event(current,
								current.end_date.after(todayStart) && current.start_date.before(todayStart) ? todayStart : current.start_date,
								"GMT+8", current.description));
					} else {
						hiddenEvents++;
					}
				}
			}
		}

		// The header text tells whether pulling will show anything hidden.
		TextView pullToViewHistoryText = (TextView) headerView.findViewById(R.id.text);
		pullToViewHistoryText.setText(hiddenEvents == 0 ? R.string.no_past_itineraries : R.string.view_past_itineries);

		// Sorting must come before grouping, because grouping compares each row only with the one
		// before it.
		Collections.sort(events, new EventTimeComparator(this));

		// Mark if they fall to the same group
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String lastDateKey = "";
		int lastGroupIndex = -1;
		for (Event event : events) {
			dateFormat.setTimeZone(event.timeZone);
			String dateKey = dateFormat.format(event.time);
			if (lastDateKey.equals(dateKey)) {
				lastGroupIndex++;
			} else {
				lastGroupIndex = 0;
			}
			event.groupIndex = lastGroupIndex;
			lastDateKey = dateKey;
		}
	}

	/**
	 * The spinner appears only after 500 ms; a load that ends sooner removes the pending show.
	 */
	void showRefreshDelayed() {
		swipe_refresh.postDelayed(showRefresh, 500L);
	}

	/**
	 * Reloads on every resume. A pending force_refresh runs the full load once and is then cleared
	 * from field and arguments; otherwise the refresh task runs, or a single itinerary is
	 * downloaded by id.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (main_page) {
			if (force_refresh != null) {
				new ItineraryListLoadTask(this).execute();
				force_refresh = null;
				getArguments().remove("force_refresh");
			} else {
				new ItineraryListRefreshTask(this).execute();
			}
		} else {
			if (force_refresh != null) {
				new ItineraryLoadTask(this).execute();
				force_refresh = null;
				getArguments().remove("force_refresh");
			} else {
				new ItineraryDownloadTask(this, getActivity(), username, apiKey, id, false).execute();
			}
		}
	}

	/**
	 * Needs a loaded itinerary, because the dialog is created for its id; ItineraryDialogCallbacks
	 * gets the dialog's results.
	 */
	void createTrip() {
		CreateDialogFragment.newInstance(itinerary.id)
				.setListener(new ItineraryDialogCallbacks(this))
				.show(getFragmentManager(), "create");
	}

	/**
	 * Loads the itinerary list, then on success restores and shows the chosen itinerary and opens
	 * any pending booking.
	 */
	class LoadItinerariesTask extends ItineraryListTask {
		LoadItinerariesTask() {
			super(IxrariaApp.instance, username, apiKey);
		}

		@Override
		protected void onPostExecute(ItineraryList list) {
			super.onPostExecute(list);
			if (error == null) {
				restoreItinerary();
				showItinerary(itinerary);
				openPendingEvent();
			}
		}
	}

	/**
	 * Forces a fresh fetch of the list with the spinner showing. On success the view is rebuilt;
	 * on failure a toast is shown and the old rows remain.
	 */
	class RefreshItineraryListTask extends ItineraryListTask {
		RefreshItineraryListTask() {
			super(IxrariaApp.instance, username, apiKey);
			swipe_refresh.setRefreshing(true);
			forceRefresh = true;
		}

		@Override
		protected void onPostExecute(ItineraryList list) {
			super.onPostExecute(list);
			swipe_refresh.setRefreshing(false);
			if (error == null) {
				restoreItinerary();
				showItinerary(itinerary);
			} else {
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Use api and show error in swipe refresh
	class RefreshItineraryTask extends ItineraryFetchTask {
		/**
		 * Fetches the itinerary by the current id; the spinner starts at construction, so this
		 * runs on the UI thread.
		 */
		RefreshItineraryTask() {
			super(IxrariaApp.instance, username, apiKey, id, true);
			swipe_refresh.setRefreshing(true);
		}

		@Override
		protected void onPostExecute(Itinerary result) {
			super.onPostExecute(result);

			swipe_refresh.setRefreshing(false);
			// A null result leaves the current rows on screen; the spinner is stopped either way.
			if (result != null) {
				showItinerary(result);
			}
		}
	}

	/**
	 * Creates an itinerary with no resource URI, the given description, city id 1 and both start
	 * and end set to now. On success the new id is stored as a scroll target. The current
	 * itinerary is then redrawn, if resumed, so the scroll can find the new folder row.
	 */
	class NewItineraryTask extends ItineraryTask {
		SuperActivity activity;

		NewItineraryTask(SuperActivity activity, String description) {
			super(
					activity.username,
					activity.apiKey,
					null,
					description,
					String.format("/info/api/place_api/city/%d/", 1),
					new Date(), new Date());
			this.activity = activity;
			activity.showProgressDialog(this);
		}

		@Override
		protected void onPostExecute(Itinerary result) {
			super.onPostExecute(result);

			activity.dismissProgressDialog();
			if (error == null) {
				getArguments().putInt(SCROLL_TO_ITINERARY, result.id);
				if (isResumed()) {
					showItinerary(itinerary);
				}
			}
		}
	}

	/**
	 * Saves a new description while keeping the current itinerary's destination city and dates, so
	 * itinerary must be loaded before this is built.
	 */
	class UpdateItineraryTask extends ItineraryTask {
		SuperActivity activity;

		UpdateItineraryTask(String resourceUri, String description) {
			super(username, apiKey, resourceUri, description,
					String.format("/info/api/place_api/city/%d/", itinerary.dest_city_info.id),
					itinerary.start_date, itinerary.end_date);
			activity = (SuperActivity) getActivity();
			activity.showProgressDialog(this);
		}

		@Override
		protected void onPostExecute(Itinerary result) {
			super.onPostExecute(result);

			activity.dismissProgressDialog();
			if (error == null) {
				showItinerary(result);
			}
		}
	}

	/**
	 * Deletes one itinerary on the server and in the cache, then closes the hosting activity. The
	 * progress dialog is shown at construction.
	 */
	class DeleteItineraryTask extends AsyncTask<Void, Void, Void> {
		Exception error;
		String url;
		int id;
		SuperActivity activity;

		DeleteItineraryTask(final int id, String resourceUri) {
			this.id = id;
			url = ApiHelper.buildUrl(resourceUri);
			activity = (SuperActivity) getActivity();
			activity.showProgressDialog(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection connection = null;
			try {
				URL deleteUrl = new URL(url + String.format(
						"&api_key=%s" +
								"&username=%s",
						apiKey, ApiHelper.encodeParam(username)));
				connection = (HttpURLConnection) deleteUrl.openConnection();
				connection.setRequestMethod("DELETE");
				int responseCode = connection.getResponseCode();
				// Both 204 and 404 count as success, so an itinerary already gone on the server is
				// still removed locally.
				if (!(responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_NOT_FOUND)) {
					throw new RuntimeException("DELETE request result in code " + responseCode);
				}
				// The cache is updated on the background thread, before onPostExecute runs.
				IxrariaApp.cachedItineraries.edit().deleteId(id).commit();
			} catch (Exception e) {
				IxrariaApp.reportError(this, e);
				error = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			activity.dismissProgressDialog();
			// On success a calendar sync is requested with the deleted id, the widgets are updated
			// and the activity is finished.
			if (error == null) {
				Bundle bundle = new Bundle();
				bundle.putInt("itinerary_id", id);
				bundle.putBoolean("delete", true);
				IxrariaApp.instance.requestCalendarSync(bundle);
				MainWidget.updateAllWidgets();
				activity.finish();
			} else {
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapts events to three row layouts and wires click and long-click handling for each row.
	 * Rendering depends on groupIndex and on the selection state kept in the fragment.
	 */
	class ItineraryAdapter extends BaseAdapter {
		final ItineraryDetailFragment fragment = ItineraryDetailFragment.this;
		/**
		 * Formatters are made once per adapter from the patterns read in onCreate; each row sets
		 * their zone to its own before formatting.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat(weekdayDateFormat, Locale.CHINA);
		SimpleDateFormat shortDateFormatter = new SimpleDateFormat(shortDateFormat, Locale.CHINA);
		SimpleDateFormat eventTimeFormatter = new SimpleDateFormat(eventTimeFormat);

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int i) {
			return getEvent(i);
		}

		public Event getEvent(int i) {
			return events.get(i);
		}

		/**
		 * The position is used as the id, so ids are not stable across rebuilds.
		 */
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * Type 0 is an itinerary folder row, type 1 a flight or train with from and to, and type 2
		 * any other booking; getViewTypeCount must stay at 3 to match.
		 */
		@Override
		public int getItemViewType(int position) {
			Event event = getEvent(position);
			if (event.item == null) {
				return 0;
			}
			if (event.item instanceof Itinerary.FlightTrip || event.item instanceof Itinerary.TrainTrip) {
				return 1;
			}
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 0) {
				// A recycled view is reused only when its tag holder has the class this type
				// needs; otherwise a fresh layout and holder are made.
				if (convertView == null || !(convertView.getTag() instanceof ItineraryViewHolder)) {
					convertView = inflater.inflate(R.layout.fragment_itinerary_detail_folder, parent, false);
					convertView.setTag(new ItineraryViewHolder(convertView));
				}
			} else if (type == 1) {
				if (convertView == null || !(convertView.getTag() instanceof TravelViewHolder)) {
					convertView = inflater.inflate(R.layout.fragment_itinerary_detail_travel, parent, false);
					convertView.setTag(new TravelViewHolder(convertView));
				}
			} else {
				if (convertView == null || !(convertView.getTag() instanceof EventViewHolder)) {
					convertView = inflater.inflate(R.layout.fragment_itinerary_detail_event, parent, false);
					convertView.setTag(new EventViewHolder(convertView));
				}
			}

			// Give an id for selection list animation.
			convertView.setId(R.id.content_frame);
			final BaseViewHolder holder = (BaseViewHolder) convertView.getTag();
			final Event event = getEvent(position);
			// Only the first row of a day shows the date header; later rows in that day show an
			// upper spacer.
			if (event.groupIndex == 0) {
				holder.dateText.setVisibility(View.VISIBLE);
				dateFormat.setTimeZone(event.timeZone);
				holder.dateText.setText(dateFormat.format(event.time));
				holder.spacingUp.setVisibility(View.GONE);
			} else {
				holder.dateText.setVisibility(View.GONE);
				holder.spacingUp.setVisibility(View.VISIBLE);
			}
			dateFormat.setTimeZone(event.timeZone);
			eventTimeFormatter.setTimeZone(event.timeZone);
			shortDateFormatter.setTimeZone(event.timeZone);
			// The lower spacer appears only when the next row is in the same day and this row's
			// distance is at most 10; the last row never has one.
			if (position < getCount() - 1) {
				Event next = getEvent(position + 1);
				boolean shouldShow;
				if (event.distance > 10) {
					shouldShow = false;
				} else {
					shouldShow = next.groupIndex != 0;
				}
				if (shouldShow) {
					holder.spacingDown.setVisibility(View.VISIBLE);
				} else {
					holder.spacingDown.setVisibility(View.GONE);
				}
			} else {
				holder.spacingDown.setVisibility(View.GONE);
			}

			// In selection mode the row shows whether its position is selected; otherwise it shows
			// the booking's icon.
			if (selectionActive) {
				holder.setSelectedState(selectedPositions.get(position, false));
			} else {
				holder.bindEvent(event);
			}

			// Listeners are recreated on every bind because the position a recycled view holds
			// changes.
			convertView.setOnClickListener(new ItineraryItemClickListener(this, position, holder));
			convertView.setOnLongClickListener(new ItineraryItemLongClickListener(this, position, holder));

			switch (type) {
				case 0: {
					ItineraryViewHolder itineraryHolder = (ItineraryViewHolder) holder;
					// Folder rows read their itinerary from the cache by id. The start date
					// appears only when the itinerary has at least one booking; otherwise the
					// "none" text is shown.
					Itinerary itinerary = IxrariaApp.cachedItineraries.findItinerary(event.itineraryId);
					itineraryHolder.itineraryTitle.setText(itinerary.description);
					itineraryHolder.itineraryStartDate.setText(
							itinerary.getAllSubItineraries().iterator().hasNext() ?
									String.format(startDateFormat, shortDateFormatter.format(itinerary.start_date)) : startDateNone);
					break;
				}
				case 1: {
					TravelViewHolder travelHolder = (TravelViewHolder) holder;
					travelHolder.travelMethod.setText(event.title);
					// Flights show terminal lines built from the airport short name and terminal;
					// trains hide those lines, and arrival fields are set only when present.
					if (event.item instanceof Itinerary.FlightTrip) {
						travelHolder.fromStation.setVisibility(View.VISIBLE);
						travelHolder.toStation.setVisibility(View.VISIBLE);

						Itinerary.FlightTrip flightTrip = (Itinerary.FlightTrip) event.item;
						travelHolder.fromCity.setText(flightTrip.depart_airport.city_name);
						travelHolder.toCity.setText(flightTrip.arrival_airport.city_name);
						travelHolder.fromStation.setText(flightTrip.depart_airport.new_short_name + flightTrip.depart_terminal);
						travelHolder.toStation.setText(flightTrip.arrival_airport.new_short_name + flightTrip.arrival_terminal);
						travelHolder.fromTime.setText(eventTimeFormatter.format(flightTrip.departDate));
						travelHolder.toTime.setText(eventTimeFormatter.format(flightTrip.arrivalDate));
					} else if (event.item instanceof Itinerary.TrainTrip) {
						travelHolder.fromStation.setVisibility(View.GONE);
						travelHolder.toStation.setVisibility(View.GONE);
						Itinerary.TrainTrip trainTrip = (Itinerary.TrainTrip) event.item;
						travelHolder.fromCity.setText(trainTrip.depart_station.name);
						if (trainTrip.arrival_station != null) {
							travelHolder.toCity.setText(trainTrip.arrival_station.name);
						}
						travelHolder.fromTime.setText(eventTimeFormatter.format(trainTrip.depart_time));
						if (trainTrip.arrival_time != null) {
							travelHolder.toTime.setText(eventTimeFormatter.format(trainTrip.arrival_time));
						}
					}
					break;
				}
				case 2: {
					EventViewHolder eventHolder = (EventViewHolder) holder;
					eventHolder.eventLocation.setText(event.subtitle);
					eventHolder.eventDescription.setText(event.title);
					eventHolder.eventAddress.setText(event.address);
					eventHolder.eventTime.setText(eventTimeFormatter.format(event.time));
					break;
				}
			}

			return convertView;
		}

		/**
		 * Notifies the list, then posts a pass over the rows after the notify has been handled.
		 */
		void refreshEvents() {
			notifyDataSetChanged();
			schedule_list.post(new RefreshVisibleItemsRunnable(this));
		}
	}

	/**
	 * One schedule row. With item set it is a booking row; with item null it is a folder row
	 * identified by itineraryId.
	 */
	public static class Event implements Parcelable {
		public static final Parcelable.Creator<Event> CREATOR = new EventParcelCreator();

		/**
		 * 0 for the first row a booking makes, 1 for the second: dropoff for a car or check-out
		 * for a hotel.
		 */
		int type;
		Itinerary.SubItinerary item;
		Date time;
		TimeZone timeZone;
		String title; // Title at header
		String subtitle; // smaller line
		String address;
		int itineraryId;
		/**
		 * groupIndex is filled in by buildEvents; distance is read by the adapter for the lower
		 * spacer.
		 */
		int groupIndex;
		float distance;
		Point location = null;

		/**
		 * Booking row; tz is a zone id such as GMT+8 or a flight's own offset.
		 */
		Event(int type, Itinerary.SubItinerary item, Date time, String tz, String line1, String line2, String address) {
			this.type = type;
			this.item = item;
			this.time = time;
			this.timeZone = TimeZone.getTimeZone(tz);
			this.title = line1;
			this.subtitle = line2;
			this.address = address;
		}

		/**
		 * Folder row for another itinerary; item stays null, which every caller checks to tell row
		 * kinds apart.
		 */
		Event(Itinerary itinerary, Date time, String tz, String line1) {
			this.itineraryId = itinerary.id;
			this.time = time;
			this.timeZone = TimeZone.getTimeZone(tz);
			this.title = line1;
		}

		/**
		 * A location is kept only when both coordinates are present; it returns this so it can be
		 * chained after the constructor.
		 */
		Event setLocation(Double lat, Double lng) {
			if (lat != null && lng != null) {
				this.location = Point.create(lat, lng);
			}
			return this;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Fields are written in a fixed order, and the location is preceded by a 1 or 0 presence
		 * flag, so the reader must read them back in the same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(type);
			dest.writeParcelable(item, flags);
			dest.writeLong(time.getTime());
			dest.writeString(timeZone.getID());
			dest.writeString(title);
			dest.writeString(subtitle);
			dest.writeString(address);
			dest.writeInt(groupIndex);
			dest.writeInt(location != null ? 1 : 0);
			if (location != null) {
				dest.writeParcelable(location, flags);
			}
		}
	}

	/**
	 * Does nothing once detached. A folder row opens that itinerary's detail page; a booking opens
	 * its detail page with the current itinerary's context.
	 */
	public void openEvent(Event event) {
		SuperActivity activity = (SuperActivity) getActivity();
		if (activity != null) {
			if (event.item == null) {
				startActivity(new Intent(getActivity(), ItineraryDetailActivity.class)
								.putExtra("id", String.valueOf(event.itineraryId))
				);
			} else {
				startActivity(new Intent(getActivity(), EventDetailActivity.class)
								.putExtra("is_china_city", itinerary.is_china_city)
								.putExtra("itineraryId", itinerary.id)
								.putExtra("start_date", itinerary.start_date)
								.putExtra("dest_city", itinerary.dest_city)
								.putExtra("resource_uri", event.item.resource_uri)
				);
			}
		}
	}

	/**
	 * Views shared by every row layout, plus the icon swaps used for selection.
	 */
	public static class BaseViewHolder {
		TextView dateText;
		public View entryFrame;
		public View spacingUp;
		public View spacingDown;
		public ImageView icon;

		public BaseViewHolder(View holder) {
			dateText = (TextView) holder.findViewById(R.id.event_date);
			entryFrame = holder.findViewById(R.id.entry_frame);
			spacingUp = holder.findViewById(R.id.spacing_up);
			spacingDown = holder.findViewById(R.id.spacing_down);
			icon = (ImageView) holder.findViewById(R.id.event_icon);
		}

		/**
		 * Sets the selected look at once, without animation, for rows drawn while selection is
		 * active.
		 */
		void setSelectedState(boolean newState) {
			entryFrame.setSelected(newState);
			int imageRsid = newState ? R.drawable.edit_select1 : R.drawable.edit_select;
			icon.setImageResource(imageRsid);
		}

		/**
		 * Selects the frame at once and over 200 ms squeezes the icon to zero width and back,
		 * while the update listener swaps in the target image.
		 */
		void animateSelection(final boolean target) {
			entryFrame.setSelected(target);
			final int selectedImage = target ? R.drawable.edit_select1 : R.drawable.edit_select;
			ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "scaleX", new float[]{1.0f, 0.0f, 1.0f});
			animator.addUpdateListener(new ItemImageRevealListener(this, selectedImage));
			animator.setDuration(200).start();
		}

		boolean isSelected() {
			return entryFrame.isSelected();
		}

		/**
		 * Clears selection and shows the booking's icon; folder rows pass resource 0.
		 */
		void bindEvent(Event event) {
			entryFrame.setSelected(false);
			int curImageRsid = event.item != null ? event.item.getHomeIcon() : 0;
			icon.setImageResource(curImageRsid);
		}

		/**
		 * Same result as bindEvent, but the icon change is animated with the same 200 ms squeeze
		 * as selection.
		 */
		void animateBind(Event event) {
			entryFrame.setSelected(false);
			final int image = event.item != null ? event.item.getHomeIcon() : 0;
			ObjectAnimator animator = ObjectAnimator.ofFloat(icon, "scaleX", new float[]{1.0f, 0.0f, 1.0f});
			animator.addUpdateListener(new ItemIconRevealListener(this, image));
			animator.setDuration(200).start();
		}
	}

	/**
	 * Holder for flight and train rows, with from and to columns.
	 */
	public static class TravelViewHolder extends BaseViewHolder {
		public TextView travelMethod;
		public TextView fromCity;
		public TextView fromStation;
		public TextView fromTime;
		public TextView toCity;
		public TextView toStation;
		public TextView toTime;

		public TravelViewHolder(View holder) {
			super(holder);
			travelMethod = (TextView) holder.findViewById(R.id.travel_method);
			fromCity = (TextView) holder.findViewById(R.id.travel_from_city);
			fromStation = (TextView) holder.findViewById(R.id.travel_from_station);
			fromTime = (TextView) holder.findViewById(R.id.travel_from_time);
			toCity = (TextView) holder.findViewById(R.id.travel_to_city);
			toStation = (TextView) holder.findViewById(R.id.travel_to_station);
			toTime = (TextView) holder.findViewById(R.id.travel_to_time);
		}
	}

	/**
	 * Holder for folder rows: itinerary title and start date.
	 */
	public static class ItineraryViewHolder extends BaseViewHolder {
		public TextView itineraryTitle;
		public TextView itineraryStartDate;

		public ItineraryViewHolder(View holder) {
			super(holder);
			itineraryTitle = (TextView) holder.findViewById(R.id.itinerary_title);
			itineraryStartDate = (TextView) holder.findViewById(R.id.itinerary_start_date);
		}
	}

	/**
	 * Holder for hotel, car rental and custom activity rows.
	 */
	public static class EventViewHolder extends BaseViewHolder {
		public TextView eventTime;
		public TextView eventLocation;
		public TextView eventAddress;
		public TextView eventDescription;

		public EventViewHolder(View holder) {
			super(holder);

			eventTime = (TextView) holder.findViewById(R.id.event_time);
			eventLocation = (TextView) holder.findViewById(R.id.event_location);
			eventAddress = (TextView) holder.findViewById(R.id.event_address);
			eventDescription = (TextView) holder.findViewById(R.id.event_description);
		}
	}
}
