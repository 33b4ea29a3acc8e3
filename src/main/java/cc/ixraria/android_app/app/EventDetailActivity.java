/*
 * Shows the detail screen for one event of a trip (a custom activity, car rental, train trip,
 * flight or hotel stay) and lets the user set a reminder for it, edit, share, invite to or delete
 * it. onCreate finds the parent itinerary in the app's in-memory cache. Each onResume finds the
 * event again and rebuilds its type-specific card, travellers, description and contacts, and the
 * train and flight cards start background tasks. TrainlineLoadTask gets a train's stop list from a
 * cache file or the server and animates it into a station graph. FlightStatusTask first shows
 * cached status, then asks a flight status service using a key fetched from the app's server.
 * DeleteTripTask and ReminderUpdateTask send DELETE and PUT requests for the event and update the
 * local itinerary only when the request succeeds.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Contact;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.JuheFlightStatusResult;
import cc.ixraria.android_app.app.json.TrainlineStationList;
import cc.ixraria.android_app.app.util.AirlineTables;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.util.ShareHelper;
import cc.ixraria.android_app.app.util.TrainTypeRegistry;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Detail screen for a single sub-itinerary. The trip id, resource URI, destination city, trip
 * start date and China flag come in as required extras. They are passed on unchanged to the map,
 * edit and invite screens this activity opens.
 */
public class EventDetailActivity extends SuperActivity {
    /**
     * Parent trip found in IxrariaApp.cachedItineraries during onCreate. The delete and reminder
     * tasks change it in place and then save it.
     */
    Itinerary itinerary;
    @RequiredExtra
    int itineraryId;
    @RequiredExtra
    String resource_uri;
    @RequiredExtra
	String dest_city;
    @RequiredExtra
	Date start_date;
    @RequiredExtra
    boolean is_china_city;
    /**
     * The event currently on screen. onResume resolves it again on every resume, so edits made in
     * another screen show up when the user comes back.
     */
    Itinerary.SubItinerary subItinerary;
    @InjectView
    Toolbar toolbar;
    @InjectView
    LinearLayout card_list;

    /**
     * The trainline views are looked up by TrainlineLoadTask's constructor, not by the injector,
     * because they exist only inside the inflated train card.
     */
    HorizontalScrollView stationScroller;
    LinearLayout stationList, stationListContainer;
    /**
     * Rebuilt in every showEventCard call. All of them except longDateFormat are pinned to GMT+8
     * there. The flight card switches timeFormat to each airport's zone for a moment.
     */
    SimpleDateFormat timeFormat, shortDateFormat, longDateFormat,
            dateTimeFormat, dateFormat;
    /**
     * Read by the trainline code to choose between a posted or immediate display and between a
     * 1000 ms or 0 ms animation. It is also removed from the handler in onPause.
     */
    Runnable pendingRunnable;
    /**
     * Created again in each onResume. The trainline task posts its progress animation to it only
     * when it is not null.
     */
    Handler handler;
    /**
     * Holds the flight status task so that onStop can cancel it while a request is still running.
     */
    FlightStatusTask flightStatusTask;
    TextView descriptionView, durationView;

    /**
     * Opens the map screen centred on one point. The trip's own extras go with it so the map
     * screen can rebuild the same context.
     */
    void openMap(ItineraryMapFragment.PointInfo pointInfo) {
    	MobclickAgent.onEvent(this, "EventGotoMap");
        startActivity(new Intent(this, EventMapActivity.class) //
        .putExtra("pointInfo", pointInfo) //
        .putExtra("itinerary", itineraryId)
		.putExtra("start_date", start_date)
        .putExtra("is_china_city", is_china_city)
        .putExtra("dest_city", dest_city));
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.detail_background);
        setContentView(R.layout.activity_event_detail);
        // Fills the annotated view and extra fields. It must run before the cache lookup below,
        // which reads itineraryId.
        ViewInjector.injectActivity(this);
        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        // The trip may no longer be in the cache, for example after it was deleted. With nothing
        // to show, the screen closes.
        if (itinerary == null) {
            finish();
            return;
        }
        setupToolbar(toolbar);
    }

    /**
     * The view argument is ignored, so the options menu can call this with null. The invite URL is
     * the server origin followed by the event's invite path.
     */
    public void inviteToTrip(View view) {
    	MobclickAgent.onEvent(this, "EventInvite");
        Intent intent = new Intent(EventDetailActivity.this, InviteActivity.class) //
                .putExtra("resource_uri", resource_uri) //
                .putExtra("invite_url",
                        "https://trip-app.example" + subItinerary.getInvitePath()) //
                .putExtra("description", subItinerary.getTitle(this));
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh handler on each resume replaces the one whose callbacks onPause removed.
        handler = new Handler();
        // Guava's find with a null default returns null instead of throwing when no sub-itinerary
        // passes the filter. That null is caught on the next line.
        subItinerary = com.google.common.collect.Iterables.find(
                itinerary.getAllSubItineraries(), new ItineraryUriFilter(this), null);
        // The event may have been deleted or changed elsewhere since the last resume, and then the
        // screen closes.
        if (subItinerary == null) {
            finish();
            return;
        }
        // showEventCard inflates the type-specific card into card_list, so the old card must be
        // removed first or cards would pile up on each resume.
        card_list.removeAllViews();
        showEventCard();

        // Hours from now until the event starts, cut toward zero by integer division. For example,
        // a start 5.9 hours ahead gives 5, and one 2.5 hours ago gives -2. The sign decides which
        // analytics event is sent, and the value sent is always the absolute hour count.
        long diff = (subItinerary.getStartTime().getTime() - new Date().getTime())/(60*60*1000);
        int duration = (int)diff;
        if(duration > 0) {
        	MobclickAgent.onEventValue(this, "BeforeEventViewTime", null,  duration);
        }else {
        	MobclickAgent.onEventValue(this, "AfterEventViewTime", null,  -duration);
        }
        
        // The price is rounded to a whole number with the event's currency, or the default
        // currency when none is set. For example, 1234.6 with a currency named "CNY" shows "1235
        // CNY".
        if (subItinerary.total_price != null) {
            ((TextView)findViewById(R.id.event_cost)).setText(String.format(
                    "%.0f %s", subItinerary.total_price,
                    subItinerary.currency != null ? subItinerary.currency.name_en
                            : ApiHelper.defaultCurrency.name_en));
        }
        LinearLayout travellers = (LinearLayout)findViewById(R.id.event_travellers);
        // The traveller row is rebuilt on each resume, so the old avatars are cleared first. An
        // avatar is loaded only when the traveller has one, and otherwise the layout's default
        // image stays.
        travellers.removeAllViews();
        for (Itinerary.Traveller traveller : subItinerary.travellers) {
            View view = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_traveller_item, travellers, false);
            travellers.addView(view);
            if (traveller.avatar != null) {
                IxrariaApp.instance.loadImage(traveller.avatar,
                        (ImageView)view.findViewById(R.id.icon),
                        R.drawable.portrait_detail);
            }
        }

        // Description and contacts are bound after the card because both look up views by id in
        // the activity's content.
        bindDescription();
        loadContacts();
        MobclickAgent.onPageStart("EventDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EventDetailActivity");
        // Stops any trainline callback still pending, so it does not run while the activity is
        // paused.
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.event_detail, menu);
        MenuItem reminderItem = menu.findItem(R.id.action_reminder);
        // subItinerary can still be null if the menu is built before onResume resolves it. A
        // notify_time of 0 also means no reminder is set, so both cases show the disabled bell.
        if (subItinerary == null || subItinerary.notify_time == 0) {
            reminderItem.setIcon(R.drawable.detail_remind_disabled);
        } else {
            reminderItem.setIcon(R.drawable.detail_remind);
        }
        return true;
    }
    
    /**
     * Single sign-on logins started while sharing return here, so the result is passed to the
     * matching share handler, if any, by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// forward SSO authorization results to the share handler
    	com.umeng.socialize.sso.UMSsoHandler ssoHandler = ShareHelper.socialService.getConfig().getSsoHandler(requestCode); 
    	if (ssoHandler != null) {
    		ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    	}
    }

    /**
     * Opens the same edit screen as the menu's Edit action. It also passes edit_section with the
     * reservation and passenger section ids, so the editor can focus on those parts. Event types
     * outside the five known ones start nothing.
     */
    public void editReserveInfo(View v) {
    	MobclickAgent.onEvent(this, "EditReserveInfo");
        Class actClass;
        if (subItinerary instanceof Itinerary.CarRental) {
            actClass = EditCarrentalActivity.class;
        } else if (subItinerary instanceof Itinerary.CustomActivity) {
            actClass = EditCustomActivity.class;
        } else if (subItinerary instanceof Itinerary.FlightTrip) {
            actClass = EditFlightActivity.class;
        } else if (subItinerary instanceof Itinerary.TrainTrip) {
            actClass = EditTrainActivity.class;
        } else if (subItinerary instanceof Itinerary.HotelStay) {
            actClass = EditHotelActivity.class;
        } else {
            return;
        }
        startActivity(new Intent(this, actClass) //
                .putExtra("itinerary", itineraryId) //
                .putExtra("old", subItinerary) //
                .putExtra("start_date", start_date) //
                .putExtra("is_china_city", is_china_city) //
                .putExtra("dest_city", dest_city) //
                .putExtra("uri", subItinerary.resource_uri) //
                .putExtra("edit_section", new int[] {
                        R.id.section_reserve, R.id.traintrip_passengers }));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Reminder, edit and share return true at once. Invite and delete break out and fall
        // through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_reminder:
            	MobclickAgent.onEvent(this, "Event_action_remainder");
                // Seven choices: item 0 uses its own string, and items 1 to 6 fill the same
                // template with an hour count from 1 to 6.
                String[] items = new String[7];
                items[0] = getString(R.string.dialog_select_remainder_item_text_0);
                items[1] = getString(R.string.dialog_select_remainder_item_text, 1);
                items[2] = getString(R.string.dialog_select_remainder_item_text, 2);
                items[3] = getString(R.string.dialog_select_remainder_item_text, 3);
                items[4] = getString(R.string.dialog_select_remainder_item_text, 4);
                items[5] = getString(R.string.dialog_select_remainder_item_text, 5);
                items[6] = getString(R.string.dialog_select_remainder_item_text, 6);
                new MaterialDialog.Builder(this) //
                        .title(R.string.title_dialog_set_remainder) //
                        .items(items) //
                        .itemsCallbackSingleChoice(subItinerary.notify_time / 60,
                                new DialogItemClickListener(this)) //
                        .show();
                return true;
            case R.id.action_edit:
            	MobclickAgent.onEvent(this, "Event_action_edit");
                // The edit screen is chosen by the event's concrete type. Unknown types return
                // false so the menu event is not consumed.
                Class actClass;
                if (subItinerary instanceof Itinerary.CarRental) {
                    actClass = EditCarrentalActivity.class;
                } else if (subItinerary instanceof Itinerary.CustomActivity) {
                    actClass = EditCustomActivity.class;
                } else if (subItinerary instanceof Itinerary.FlightTrip) {
                    actClass = EditFlightActivity.class;
                } else if (subItinerary instanceof Itinerary.TrainTrip) {
                    actClass = EditTrainActivity.class;
                } else if (subItinerary instanceof Itinerary.HotelStay) {
                    actClass = EditHotelActivity.class;
                } else {
                    return false;
                }
                startActivity(new Intent(this, actClass) //
                        .putExtra("itinerary", itineraryId) //
                        .putExtra("old", subItinerary) //
                        .putExtra("start_date", start_date) //
                        .putExtra("is_china_city", is_china_city) //
						.putExtra("dest_city", dest_city)//
						.putExtra("uri", subItinerary.resource_uri));
                return true;
            case R.id.action_share:
            	MobclickAgent.onEvent(this, "Event_action_share");
                // Shares the event title and text together with a short link built from the server
                // origin and the event's short URL path.
                ShareHelper.shareText(this, subItinerary.getTitle(this),
                		subItinerary.getShareText(this),
                		"https://trip-app.example"
                				+ subItinerary.getShortUrlPath());
                return true;
            case R.id.action_invite:
            	MobclickAgent.onEvent(this, "Event_action_invite");
                inviteToTrip(null);
                break;
            case R.id.action_delete:
            	MobclickAgent.onEvent(this, "Event_action_delete");
                // The deletion happens only after confirmation. The confirm callback is given this
                // activity, and the text fills the confirm_deleting template with the phrase for
                // "this trip".
                new MaterialDialog.Builder(this) //
                        .content(getString(R.string.confirm_deleting, "此行程"))
                        .positiveText(R.string.dialog_ok) //
                        .negativeText(R.string.dialog_cancel)
                        .callback(new DeleteTripConfirmCallback(this)) //
                        .show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the card for the event's type and inflates it directly into card_list. onResume
     * clears card_list first, so each call adds exactly one card. It also sets up the date formats
     * that the cards and the trainline task use.
     */
    private void showEventCard() {
        timeFormat = new SimpleDateFormat(getString(R.string.event_time_format));
        shortDateFormat = new SimpleDateFormat(
                getString(R.string.event_short_date_format));
        longDateFormat = new SimpleDateFormat(
                getString(R.string.event_long_date_format));
        dateTimeFormat = new SimpleDateFormat(
                getString(R.string.event_datetime_format));
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // All times are shown in GMT+8 unless a branch sets a different zone, as the flight card
        // does.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        shortDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // Only one branch runs, chosen by the event's runtime type. An event of any other type
        // adds no card.
        if (subItinerary instanceof Itinerary.CustomActivity) {
            View customActivity = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_custom, card_list);
            final Itinerary.CustomActivity activity = (Itinerary.CustomActivity)subItinerary;
            ((TextView)customActivity.findViewById(R.id.activity_name)) //
                    .setText(activity.activity_name);
            ((TextView)customActivity.findViewById(R.id.event_address)) //
                    .setText(activity.activity_place);
            ((TextView)customActivity.findViewById(R.id.event_start_date)) //
                    .setText(dateTimeFormat.format(activity.activity_time));
            // Tapping the map button opens the activity's place on the map through the listener
            // given this activity and the event.
            customActivity.findViewById(R.id.go_to_map).setOnClickListener(
                    new CustomActivityMapClickListener(this, activity));
        } else if (subItinerary instanceof Itinerary.CarRental) {
            Itinerary.CarRental carrental = (Itinerary.CarRental)subItinerary;
            View carRental = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_carrental, card_list);
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_company)).setText(
                    carrental.pickup.company);
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_pickup_date)) //
                    .setText(shortDateFormat.format(carrental.pickup_time));
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_dropoff_date)) //
                    .setText(shortDateFormat.format(carrental.dropoff_time));
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_pickup_time)) //
                    .setText(timeFormat.format(carrental.pickup_time));
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_dropoff_time)) //
                    .setText(timeFormat.format(carrental.dropoff_time));
            // Reservation and car type are optional. When they are empty, the layout's default
            // text stays.
            if (!TextUtils.isEmpty(carrental.reservation)) {
                ((TextView)carRental
                        .findViewById(R.id.event_carrental_reservation)) //
                        .setText(carrental.reservation);
            }
            if (!TextUtils.isEmpty(carrental.cartype)) {
                ((TextView)carRental
                        .findViewById(R.id.event_carrental_cartype)) //
                        .setText(carrental.cartype);
            }
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_pickup_location)) //
                    .setText(carrental.pickup.name);
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_dropoff_location)) //
                    .setText(carrental.dropoff.name);
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_pickup_address)) //
                    .setText(carrental.pickup.address);
            ((TextView)carRental
                    .findViewById(R.id.event_carrental_dropoff_address)) //
                    .setText(carrental.dropoff.address);

            // The pickup and drop-off rows each open the map on their own location.
            carRental.findViewById(R.id.from_location).setOnClickListener(
                    new CarRentalPickupClickListener(this, carrental));
            carRental.findViewById(R.id.to_location).setOnClickListener(
                    new CarRentalDropoffClickListener(this, carrental));
        } else if (subItinerary instanceof Itinerary.TrainTrip) {
            Itinerary.TrainTrip traintrip = (Itinerary.TrainTrip)subItinerary;
            View trainTrip = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_traintrip, card_list);
            ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_train_number)).setText(traintrip.train_number);
            // The train type is looked up by the first character of the train number. For example,
            // "G123" looks up "G". When nothing is found, the layout's default label stays.
            String trainType = TrainTypeRegistry.trainTypes.get(traintrip.train_number.substring(0, 1));
            if (!TextUtils.isEmpty(trainType)) {
                ((TextView)trainTrip.findViewById(R.id.event_train_type)).setText(trainType);
            }

            ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_depart_time)) //
                    .setText(timeFormat.format(traintrip.depart_time));
            // Kept in a field so that code outside this method can fill in the train's duration
            // later.
            durationView = ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_duration));
            ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_depart_date)) //
                    .setText(longDateFormat.format(traintrip.depart_time));

            // The arrival time is optional. Without it the arrival fields keep their layout text,
            // and the trainline graph returns early.
            if (traintrip.arrival_time != null) {
                ((TextView)trainTrip
                        .findViewById(R.id.event_traintrip_arrival_time)) //
                        .setText(timeFormat.format(traintrip.arrival_time));
                ((TextView)trainTrip
                        .findViewById(R.id.event_traintrip_arrival_date)) //
                        .setText(longDateFormat.format(traintrip.arrival_time));
            }

            ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_reservation)) //
                    .setText(traintrip.reservation);

            ((TextView)trainTrip
                    .findViewById(R.id.event_traintrip_depart_station)) //
                    .setText(traintrip.depart_station.name);
            // With no arrival station name, the row shows a hint and becomes a shortcut to the
            // train edit screen instead.
            if (TextUtils.isEmpty(traintrip.arrival_station.name)) {
                ((TextView)trainTrip
                        .findViewById(R.id.event_traintrip_arrival_station)) //
                        .setText(R.string.event_traintrip_edit_destination_hint);
                trainTrip
                        .findViewById(R.id.event_traintrip_arrival_station) //
                        .setOnClickListener(new EditTrainClickListener(this));
            } else {
                ((TextView)trainTrip
                        .findViewById(R.id.event_traintrip_arrival_station)) //
                        .setText(traintrip.arrival_station.name);
            }
            // Each passenger is formatted by PassengerFormatter and the results are joined one per
            // line. An empty array leaves the layout text as it is.
            if (traintrip.passenger.length != 0) {
                ((TextView)trainTrip
                        .findViewById(R.id.event_traintrip_passengers)) //
                        .setText(com.google.common.base.Joiner.on('\n').join(com.google.common.collect.Iterables.transform(Arrays.asList(traintrip.passenger),
                                new PassengerFormatter(this))));
            }

            // Starts loading the station list. The task's constructor may already show a cached
            // list and cancel the network request.
            if (traintrip.arrival_station != null) {
                new TrainlineLoadTask().execute();
            }
        } else if (subItinerary instanceof Itinerary.FlightTrip) {
            Itinerary.FlightTrip flighttrip = (Itinerary.FlightTrip)subItinerary;
            View flightTrip = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_flighttrip, card_list);
            ((TextView)flightTrip //
                    .findViewById(R.id.event_flighttrip_flight_number)) //
                    .setText(flighttrip.flight_number);
            // The departure time is formatted in the departure airport's own offset, and the
            // offset text is shown next to it. The arrival time below uses the arrival offset in
            // the same way.
            timeFormat.setTimeZone(TimeZone
                    .getTimeZone(flighttrip.depart_time_offset));
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_actual_depart_time)) //
                    .setText(timeFormat.format(flighttrip.departDate));
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_depart_timezone)) //
                    .setText(flighttrip.depart_time_offset);
            timeFormat.setTimeZone(TimeZone
                    .getTimeZone(flighttrip.arrival_time_offset));
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_actual_arrival_time)) //
                    .setText(timeFormat.format(flighttrip.arrivalDate));
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_arrival_timezone)) //
                    .setText(flighttrip.arrival_time_offset);
            // Puts the shared formatter back to GMT+8 after its use for the airport zones.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_actual_depart_date)) //
                    .setText(shortDateFormat.format(flighttrip.departDate));
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_actual_arrival_date)) //
                    .setText(shortDateFormat.format(flighttrip.arrivalDate));

            flightTrip.findViewById(R.id.from_airport).setOnClickListener(
                    new DepartAirportClickListener(this, flighttrip));
            flightTrip.findViewById(R.id.to_airport).setOnClickListener(
                    new ArrivalAirportClickListener(this, flighttrip));

            if (!flighttrip.flight_number.equals("CA2516")) {
                // The task is stored in flightStatusTask so onStop can cancel it. Flight CA2516
                // does not start this first task.
                flightStatusTask = new FlightStatusTask(flighttrip);
                flightStatusTask.execute();
            }

            // The first two characters of the flight number are the carrier code. For example,
            // "MU5101" gives "MU". The airline logo is shown only when the code has a name in the
            // table, and otherwise a generic plane icon is used.
            if (flighttrip.flight_number.length() >= 2) {
                String companyCode = flighttrip.flight_number.substring(0, 2);
                String companyName = AirlineTables.airlineNames.get(companyCode);
                if (companyName != null) {
                    ((TextView)flightTrip.findViewById(R.id.event_air_company)).setText(companyName);
                }
                ((ImageView)flightTrip.findViewById(R.id.event_air_company_icon)).setImageResource(
                        companyName != null ?
                            AirlineTables.getLogo(companyCode.toUpperCase())
                            : R.drawable.flight_small);
            }

            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_depart_airport)) //
                    .setText(flighttrip.depart_airport.new_short_name);
            if (!TextUtils.isEmpty(flighttrip.depart_terminal)) {
                ((TextView)flightTrip
                        .findViewById(R.id.event_flighttrip_depart_airport_terminal)) //
                        .setText(flighttrip.depart_terminal);
            }
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_depart_city)) //
                    .setText(flighttrip.depart_airport.city_name);

            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_arrival_airport)) //
                    .setText(flighttrip.arrival_airport.new_short_name);
            if (!TextUtils.isEmpty(flighttrip.arrival_terminal)) {
                ((TextView)flightTrip
                        .findViewById(R.id.event_flighttrip_arrival_airport_terminal)) //
                        .setText(flighttrip.arrival_terminal);
            }
            ((TextView)flightTrip
                    .findViewById(R.id.event_flighttrip_arrival_city)) //
                    .setText(flighttrip.arrival_airport.city_name);

            if (!TextUtils.isEmpty(flighttrip.passenger)) {
                ((TextView)flightTrip
                        .findViewById(R.id.event_flighttrip_passenger)) //
                        .setText(flighttrip.passenger);
            }
            if (!TextUtils.isEmpty(flighttrip.reservation)) {
                ((TextView)flightTrip
                        .findViewById(R.id.event_flighttrip_reservation)) //
                        .setText(flighttrip.reservation);
            }

            new FlightStatusTask(flighttrip).execute();
        } else if (subItinerary instanceof Itinerary.HotelStay) {
            Itinerary.HotelStay hotelstay = (Itinerary.HotelStay)subItinerary;
            View hotel = getLayoutInflater().inflate(
                    R.layout.activity_event_detail_hotelstay, card_list);
            ((TextView)hotel.findViewById(
                    R.id.hotel_name)).setText(hotelstay.hotel_name.hotel_name);
            // The address row and its divider are hidden together when there is no address, so no
            // empty row or extra divider is left in the card.
            if (!TextUtils.isEmpty(hotelstay.hotel_name.hotel_addr)) {
                hotel.findViewById(R.id.hotel_address_container).setVisibility(View.VISIBLE);
                hotel.findViewById(R.id.hotel_address_divider).setVisibility(View.VISIBLE);
                ((TextView)hotel.findViewById(R.id.event_address)) //
                        .setText(hotelstay.hotel_name.hotel_addr);
            } else {
                hotel.findViewById(R.id.hotel_address_container).setVisibility(View.GONE);
                hotel.findViewById(R.id.hotel_address_divider).setVisibility(View.GONE);
            }

            // Same for the phone row. When the phone is present, tapping the row opens the dial
            // prompt built by makeDialListener.
            if (!TextUtils.isEmpty(hotelstay.hotel_name.hotel_phone)) {
                hotel.findViewById(R.id.hotel_phone_container).setVisibility(View.VISIBLE);
                hotel.findViewById(R.id.hotel_phone_divider).setVisibility(View.VISIBLE);
                ((TextView)hotel.findViewById(R.id.event_phone)) //
                        .setText(hotelstay.hotel_name.hotel_phone);
                hotel.findViewById(R.id.hotel_phone_container).
                        setOnClickListener(makeDialListener(hotelstay.hotel_name.hotel_name, hotelstay.hotel_name.hotel_phone));
            } else {
                hotel.findViewById(R.id.hotel_phone_container).setVisibility(View.GONE);
                hotel.findViewById(R.id.hotel_phone_divider).setVisibility(View.GONE);
            }

            ((TextView)hotel.findViewById(
                    R.id.event_hotelstay_checkin_date)) //
                    .setText(shortDateFormat.format(hotelstay.checkinDate));
            ((TextView)hotel.findViewById(
                    R.id.event_hotelstay_checkout_date)) //
                    .setText(shortDateFormat.format(hotelstay.checkoutDate));
            ((TextView)hotel.findViewById(
                    R.id.event_hotelstay_checkin_time)) //
                    .setText(timeFormat.format(hotelstay.checkinDate));
            ((TextView)hotel.findViewById(
                    R.id.event_hotelstay_checkout_time)) //
                    .setText(timeFormat.format(hotelstay.checkoutDate));

            ((TextView)hotel.findViewById(
                    R.id.event_hotelstay_room_count)) //
                    .setText(hotelstay.number_of_rooms
                            + getString(R.string.form_hotel_room_count_suffix));
            if (!TextUtils.isEmpty(hotelstay.room_type)) {
                ((TextView)hotel.findViewById(
                        R.id.event_hotelstay_room_type)) //
                        .setText(hotelstay.room_type);
            }

            if (!TextUtils.isEmpty(hotelstay.reservation)) {
                ((TextView)hotel.findViewById(
                        R.id.event_hotelstay_reservation)) //
                        .setText(hotelstay.reservation);
            }

            hotel.findViewById(R.id.hotel_address_container).
                    setOnClickListener(new HotelMapClickListener(this));
        }
    }

    /**
     * Joins the non-empty seat parts in order: car, car number, seat, then seat type. For example,
     * car "A", number "3", empty seat and type "T" give "A " followed by the car-number and
     * seat-type templates. When only the type is present, the train_seat_empty text goes in front
     * so the type is not shown by itself.
     */
    String buildSeatInfo(String car, String no, String seat,
            String type) {
        StringBuilder info = new StringBuilder();
        if (!TextUtils.isEmpty(car)) {
            info.append(car).append(" ");
        }
        if (!TextUtils.isEmpty(no)) {
            info.append(getString(R.string.train_car_number_format, no));
        }
        if (!TextUtils.isEmpty(seat)) {
            info.append(getString(R.string.train_car_seat_format, seat));
        }
        if (!TextUtils.isEmpty(type)) {
            if (info.length() == 0) {
                info.append(getString(R.string.train_seat_empty));
            }
            info.append(getString(R.string.train_car_seat_type_format, type));
        }
        return info.toString();
    }

    /**
     * An empty description keeps the layout's placeholder. The view is tappable either way, so a
     * note can still be added.
     */
    private void bindDescription() {
        descriptionView = (TextView)findViewById(R.id.event_description);
        if (!TextUtils.isEmpty(subItinerary.description)) {
            descriptionView.setText(subItinerary.description);
        }
        descriptionView
                .setOnClickListener(new EventDetailNoteClickListener(this));
    }

    /**
     * Contacts for an event are stored in the "contacts" preferences under its resource URI as
     * text with one entry per line. Each line is parsed by ContactParseFunction, and entries
     * rejected by ContactNotNullPredicate are skipped. The names are joined with "、", so two
     * contacts Ann and Bob show as "Ann、Bob". The view is cleared first because this runs again on
     * each resume.
     */
    private void loadContacts() {
        String contacts = getSharedPreferences("contacts",
                MODE_PRIVATE).getString(subItinerary.resource_uri, "");
        TextView contactsView = (TextView)findViewById(R.id.event_contacts);
        contactsView.setText("");
        Iterable<Contact> allContacts = com.google.common.collect.Iterables.transform(com.google.common.base.Splitter
                .on('\n').split(contacts), new ContactParseFunction(this));
        for (Contact contact : com.google.common.collect.Iterables.filter(allContacts,
                new ContactNotNullPredicate(this))) {
            if (contactsView.getText().length() == 0) {
                contactsView.append(contact.name);
            } else {
                contactsView.append("、" + contact.name);
            }
        }
        findViewById(R.id.event_contacts_container)
                .setOnClickListener(new EventContactsClickListener(this));
    }

    /**
     * Builds a dial intent for the number and asks the package manager which activities can handle
     * it. The intent and that list are passed to the click listener together with the place name.
     */
    View.OnClickListener makeDialListener(String place, String tel) {
    	MobclickAgent.onEvent(this, "PhoneCallDialog");
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                + tel));
        List<ResolveInfo> handlers = getPackageManager()
                .queryIntentActivities(intent, 0);
        return new PhoneDialogClickListener(this, place, tel, handlers,
                intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the task held in flightStatusTask is cancelled here.
        if (flightStatusTask != null) {
            flightStatusTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Layout and timing data for one leg of the train graph, meaning the stretch between a station
     * and the next one. width is in pixels, and spanMillis is the scheduled time between the two
     * stations. The progress updater reads these values.
     */
    static class StationSlot {
        int width;
        long spanMillis;
        long travelTime;
        ImageView icon;
        String stationName;
    }

    /**
     * Loads the train's station list and draws the part between the user's departure and arrival
     * stations as a horizontal graph with a progress bar. The constructor tries the cache file
     * first. If it can read the file, it shows that list and cancels the task, so AsyncTask runs
     * neither doInBackground nor onPostExecute. Otherwise doInBackground downloads and caches the
     * list, and onPostExecute draws it.
     */
    class TrainlineLoadTask extends AsyncTask<Void, Void, TrainlineStationList> {
        final EventDetailActivity activity = EventDetailActivity.this;
        View briefView, trainlineView;
        Itinerary.TrainTrip trip;
        float minStationWidth;
        boolean isLoaded = false;
        Exception error;
        Runnable animation;
        File cacheFile;
        float dotSize, graphHeight;
        LayoutInflater inflater;

        TrainlineLoadTask() {
            stationListContainer = (LinearLayout)findViewById(
                    R.id.trainline_station_list_container);
            stationScroller = (HorizontalScrollView)findViewById(
                    R.id.trainline_station_list_scroller);
            briefView = findViewById(R.id.trainline_brief_container);
            trainlineView = findViewById(R.id.trainline_container);
            stationList = (LinearLayout)findViewById(R.id.trainline_station_list);
            inflater = getLayoutInflater();
            trip = (Itinerary.TrainTrip)subItinerary;
            minStationWidth = getResources().getDimension(
                    R.dimen.trainline_station_minimal);
            // The cache file name is the departure date in yyyy-MM-dd, then "_", then the train
            // number. A list is therefore cached once per train per day.
            cacheFile = new File(CacheDirs.getTrainlineDir(EventDetailActivity.this), dateFormat.format(trip.depart_time) + "_" + trip.train_number);
            graphHeight = getResources().getDimension(R.dimen.trainline_graph_height);
            dotSize = getResources().getDimension(R.dimen.trainline_dot_size);

            // Any failure while reading or parsing the cache is ignored, and the task then goes on
            // to the network request.
            try {
                if (cacheFile.exists()) {
                    TrainlineStationList stations = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new FileReader(cacheFile)),
                            TrainlineStationList.class);
                    cancel(true);
                    // This is the same test that later sets the animation duration. When
                    // pendingRunnable is null, the cached list is drawn from a runnable posted to
                    // the container's queue. Otherwise it is drawn immediately.
                    if (pendingRunnable == null) {
                        stationListContainer.post(new TrainlineLoadRunnable(this,
                                EventDetailActivity.this, stations));
                    } else {
                        showTrainline(stations);
                    }
                }
            } catch (Exception e) {}
        }

        @Override
        protected TrainlineStationList doInBackground(Void... params) {
            HttpURLConnection connection = null;

            try {
                // The query carries the train number and the departure date. ApiHelper.rewrite is
                // applied to the URL before the request is made.
                URL url = new URL(ApiHelper.rewrite(String.format(
                        "https://trip-app.example/info/autocomplete/trainline/?query=%s&date=%s&version=1.4.1&platform=android",
                        trip.train_number, dateFormat.format(trip.depart_time))));
                connection = (HttpURLConnection)url.openConnection();
                int code = connection.getResponseCode();
                // Only status 200 is accepted. Any other code throws, and the catch below records
                // the error.
                if (code != 200) {
                    throw new RuntimeException("http status " + code);
                }
                // The raw response body is written to the cache file before parsing, so the next
                // visit on the same day reads it from disk.
                String content = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                FileWriter writer = new FileWriter(cacheFile);
                writer.write(content);
                writer.close();
                return JsonTypedObject.fromJson(content, TrainlineStationList.class);
            } catch (Exception e) {
                // The exception is reported and also kept in error, which makes showTrainline show
                // a network-error toast.
                IxrariaApp.reportError(this, error = e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(TrainlineStationList trainline) {
            showTrainline(trainline);
        }

        /**
         * Draws the graph only when both ends of the user's trip can be found in the list. A
         * station counts as the departure when its name matches and its departure time, formatted
         * with the activity's GMT+8 timeFormat, matches. The arrival is found the same way using
         * arrival times. If either end is missing, or the trip has no arrival time, the method
         * returns and draws nothing.
         */
        protected void showTrainline(TrainlineStationList trainline) {
            if (trainline != null) {
                List<TrainlineStationList.TrainStation> stations = Arrays
                        .asList(trainline.station_list);
                int depart_index = -1, arrival_index = -1, i = 0;
                if (trip.arrival_time == null) {
                    return;
                }
                for (TrainlineStationList.TrainStation station : trainline.station_list) {
                    if (station.depart_time != null
                            && trip.depart_station.name
                                    .equals(station.station_name)
                            && timeFormat.format(trip.depart_time).equals( //
                                    timeFormat.format(station.depart_time))) {
                        depart_index = i;
                    }
                    if (station.arrival_time != null
                            && trip.arrival_station.name
                                    .equals(station.station_name)
                            && timeFormat.format(trip.arrival_time).equals( //
                                    timeFormat.format(station.arrival_time))) {
                        arrival_index = i;
                    }
                    i++;
                }
                if (depart_index == -1 || arrival_index == -1) {
                    return;
                }

                // The smallest and largest travelTime among the stations after the departure, up
                // to and including the arrival. These bound the scaling of the leg widths below.
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                for (TrainlineStationList.TrainStation station : stations.subList(depart_index + 1, arrival_index + 1)) {
                    min = station.travelTime < min ? station.travelTime : min;
                    max = station.travelTime > max ? station.travelTime : max;
                }

                // A local formatter with the pattern H:mm hides the activity's timeFormat for the
                // station labels.
                SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
                timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                TrainlineStationList.TrainStation previousStation = null;
                View station = null;
                // One slot per leg. For example, a departure at index 2 and an arrival at index 5
                // give 3 slots for the 4 stations drawn.
                StationSlot[] slots = new StationSlot[arrival_index - depart_index];
                for (int j = 0; j < slots.length; j++) {
                    slots[j] = new StationSlot();
                }
                int count = 0;
                // Starts at -1 so that the first station, which has no leg before it, fills no
                // slot. The station after it writes slot 0.
                int slotIndex = -1;
                for (TrainlineStationList.TrainStation eachStation : stations.subList(
                        depart_index, arrival_index + 1)) {
                    station = inflater.inflate(R.layout.trainline_station,
                            stationList, false);
                    TextView stayTimeView = (TextView)station
                            .findViewById(R.id.stay_time);
                    ImageView icon = (ImageView)station.findViewById(R.id.icon);

                    TextView name = (TextView)station.findViewById(R.id.name);
                    TextView time = (TextView)station.findViewById(R.id.time);
                    name.setText(eachStation.station_name);
                    // Stations after the first show their arrival time when they have one. The
                    // first station, or any station with no arrival time, shows its departure
                    // time. With neither, the label is empty.
                    time.setText(eachStation.arrival_time != null
                            && previousStation != null ?
                                    timeFormat.format(eachStation.arrival_time) :
                                    eachStation.depart_time != null ? timeFormat
                                            .format(eachStation.depart_time)
                                            : "");
                    if (previousStation != null) {
                        // Every station after the first gets the same padding on all four sides,
                        // taken from the icon's top padding.
                        icon.setPadding(icon.getPaddingTop(),
                                icon.getPaddingTop(), icon.getPaddingTop(),
                                icon.getPaddingTop());
                        // The stop length is the departure minus the arrival, in whole minutes.
                        // This expects an arrival time whenever a departure time is present at a
                        // station in the middle of the route.
                        if (eachStation.depart_time != null) {
                            long minutes = (eachStation.depart_time.getTime() - eachStation.arrival_time
                                    .getTime()) / 1000 / 60;
                            stayTimeView.setText(getString(
                                    R.string.trainline_stay_minutes, minutes));
                        }
                        View seperatorStation = inflater
                                .inflate(R.layout.trainline_station_seperator,
                                        stationList, false);
                        stationList.addView(seperatorStation);
                        // The leg's time span runs from the previous station's arrival, or its
                        // departure if it has no arrival, to this station's arrival.
                        slots[slotIndex].travelTime = eachStation.travelTime;
                        slots[slotIndex].spanMillis = eachStation.arrival_time
                                .getTime()
                                - (previousStation.arrival_time != null ?
                                        previousStation.arrival_time
                                        : previousStation.depart_time).getTime();
                        // Leg width grows with travelTime between min and max. For example, with
                        // min 10 and max 40, a leg of 25 gives (25-10)/max(10,30) = 0.5, so it is
                        // half of minStationWidth wider. With min 30 and max 40, the divisor is 30
                        // instead of 10.
                        float percent = (float)(eachStation.travelTime - min)
                                / Math.max(min, max - min);
                        float width = percent * minStationWidth;
                        ((LinearLayout.LayoutParams)seperatorStation
                                .getLayoutParams()).weight = 0.01f + width;
                        ((LinearLayout.LayoutParams)station
                                .getLayoutParams()).leftMargin = (int)width;
                        // Each slot's width is its extra width plus the minimum station width.
                        // count adds these up, and the sum becomes the progress bar's maximum.
                        slots[slotIndex].width = (int)(width + minStationWidth);
                        seperatorStation.requestLayout();
                        count += slots[slotIndex].width;
                        slots[slotIndex].icon = icon;
                        slots[slotIndex].stationName = eachStation.station_name;
                    }
                    stationList.addView(station);
                    // Raised after each addition so the station views are drawn above the
                    // separators.
                    stationList.bringToFront();
                    previousStation = eachStation;
                    slotIndex++;
                }

                // The last station drawn is the user's arrival. It is labelled as the final stop,
                // and its icon loses the horizontal padding the other stations got.
                if (station != null) {
                    ((TextView)station.findViewById(R.id.stay_time))
                            .setText(R.string.train_station_last);
                    View icon = station.findViewById(R.id.icon);
                    icon.setPadding(0, icon.getPaddingTop(), 0,
                            icon.getPaddingBottom());
                }

                ProgressBar progressBar = (ProgressBar)findViewById(R.id.trainline_progress);
                progressBar.setMax(count);
                // The progress updater gets the slots and the bar. It is posted only when a
                // handler exists.
                animation = new TrainProgressUpdater(this, slots, progressBar);
                if (handler != null) {
                    handler.post(animation);
                }
                stationListContainer.setVisibility(View.VISIBLE);

                // The brief view slides up by the graph height and fades out while the station
                // list slides up from below into its place and fades in. The extra 0 to 1 animator
                // drives a height change from the brief view's measured height.
                int top = briefView.getMeasuredHeight();
                AnimatorSet animatorSet = new AnimatorSet();
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.addUpdateListener(new ExpandHeightAnimatorListener(this, top));
                animatorSet.playTogether( //
                        ObjectAnimator.ofFloat(briefView, "translationY", 0, -graphHeight),
                        ObjectAnimator.ofFloat(briefView, "alpha", 1, 0),
                        ObjectAnimator.ofFloat(stationListContainer, "translationY", graphHeight, 0),
                        ObjectAnimator.ofFloat(stationListContainer, "alpha", 0, 1),
                        animator);
                animatorSet.setInterpolator(new QuinticInterpolator(this));
                animatorSet.addListener(new HideOnEndAnimatorListener(this));
                // Animates over one second when pendingRunnable is null, and otherwise jumps
                // straight to the end state.
                animatorSet.setDuration(
                        pendingRunnable == null ? 1000 : 0).start();
            }
            // Checked even when nothing was drawn, so a failed download still tells the user.
            if (error != null) {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Response from the app's server that carries the key for the flight status service.
     */
    public static class JuheGetKeyResult extends JsonTypedObject {
        @JsonTypedObject.JsonField
        public String key;
    }

    /**
     * Steps to get the flight status:
     * 1. request the juhe key from the server if none is cached
     * 2. use the key to call the juhe service
     * 3. update the views if the flight is found
     */
    class FlightStatusTask extends AsyncTask<Void, Void, JuheFlightStatusResult.JuheFlight> {
        /**
         * Set when fetching the key or the status fails. It makes showFlightStatus report the
         * error instead of drawing.
         */
        Exception error;

        /**
         * Allows one retry with a new key when the service rejects the query. It is cleared before
         * that retry so a second rejection does not repeat it.
         */
        boolean retryAllowed = true;
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
        String flightNumber, departCode, arrivalCode;
        Date departDate, arrivalDate;
        /**
         * The flight status cache. Each key is flight number + field + "_" + departure date, and
         * the fields are _status_, _bg_, _bag_, _depart_title_, _depart_time_, _arrival_title_ and
         * _arrival_time_.
         */
        SharedPreferences statusPrefs = getSharedPreferences("flightStatus",
                MODE_PRIVATE);
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                getString(R.string.event_time_format));
        SimpleDateFormat fullDateFormat = new SimpleDateFormat(
                getString(R.string.event_full_datetime_format));
        String dateString;
        SharedPreferences appPrefs;
        String juheKey;
        TimeZone departZone, arrivalZone;

        TextView statusView, boardingGateView, bagClaimView;

        /**
         * Shows any cached status at once, then decides whether a network query is still needed.
         * It reads the stored service key from the default preferences, and the key is fetched
         * later only if missing.
         */
        FlightStatusTask(Itinerary.FlightTrip trip) {
            flightNumber = trip.flight_number;
            departCode = trip.depart_airport.airport_code;
            arrivalCode = trip.arrival_airport.airport_code;
            departDate = trip.departDate;
            arrivalDate = trip.arrivalDate;
            departZone = TimeZone.getTimeZone(trip.depart_time_offset);
            arrivalZone = TimeZone.getTimeZone(trip.arrival_time_offset);
            // dateString uses the departure airport's offset, so the cache keys and the query use
            // the local departure day, not the GMT+8 day.
            dateOnlyFormat.setTimeZone(TimeZone.getTimeZone(trip.depart_time_offset));

            appPrefs = PreferenceManager
                    .getDefaultSharedPreferences(EventDetailActivity.this);
            juheKey = appPrefs.getString("juhe_key", null);
            dateString = dateOnlyFormat.format(departDate);
            // use cached values first
            String cachedDepartTitle = statusPrefs.getString(flightNumber
                    + "_depart_title_" + dateString, null);
            String cachedArrivalTitle = statusPrefs.getString(flightNumber
                    + "_arrival_title_" + dateString, null);
            String cachedDepartTime = statusPrefs.getString(flightNumber
                    + "_depart_time_" + dateString, null);
            String cachedArrivalTime = statusPrefs.getString(flightNumber
                    + "_arrival_time_" + dateString, null);
            String cachedStatus = statusPrefs.getString(flightNumber
                    + "_status_" + dateString, null);
            String cachedGate = statusPrefs.getString(flightNumber
                    + "_bg_" + dateString, null);
            String cachedBag = statusPrefs.getString(flightNumber
                    + "_bag_" + dateString, null);
            statusView = (TextView)findViewById(R.id.event_flighttrip_flight_status);
            boardingGateView = (TextView)findViewById(R.id.event_flighttrip_boarding_gate);
            bagClaimView = (TextView)findViewById(R.id.event_flighttrip_bagclaim);
            // Gate and baggage claim are shown on their own. They do not need the cached times
            // below.
            if (!TextUtils.isEmpty(cachedGate)) {
                boardingGateView.setText(cachedGate);
            }
            if (!TextUtils.isEmpty(cachedBag)) {
                bagClaimView.setText(cachedBag);
            }
            // The cached times are parsed in the same airport zones that showDepartTime and
            // showArrivalTime used to store them. A parse failure just skips showing the cached
            // times.
            try {
                Date now = new Date();
                Date cachedDepartDate, cachedArrivalDate;
                fullDateFormat.setTimeZone(TimeZone.getTimeZone(trip.depart_time_offset));
                cachedDepartDate = cachedDepartTime != null ?
                        fullDateFormat.parse(cachedDepartTime) : null;
                fullDateFormat.setTimeZone(TimeZone.getTimeZone(trip.arrival_time_offset));
                cachedArrivalDate = cachedArrivalTime != null ?
                        fullDateFormat.parse(cachedArrivalTime) : null;
                if (cachedDepartDate != null && cachedArrivalDate != null) {
                    // If the cached departure is already in the past and the status still contains
                    // "计划" (planned), the departure is treated as now. For example, a flight
                    // scheduled for 10:00 that is still planned at 10:20 counts as leaving at
                    // 10:20, is marked delayed and gets the delayed colour.
                    final Date depart = !cachedDepartDate.after(now)
                            && cachedStatus.contains("计划") ? now : cachedDepartDate;
                    final boolean delayed = depart.after(trip.departDate);
                    // In the same way, an arrival time that has passed without the status
                    // containing "到达" (arrived) is treated as now when deciding whether the
                    // arrival is late.
                    final Date arrival = !cachedArrivalDate.after(now)
                            && !cachedStatus.contains("到达") ? now
                            : cachedArrivalDate;
                    final boolean arrivalDelayed = arrival
                            .after(trip.arrivalDate);
                    statusView.setText(cachedStatus);
                    statusView
                            .setBackgroundResource(cachedStatus.contains("延误") ?
                                    R.drawable.flight_status_delayed :
                                    R.drawable.flight_status_normal);
                    statusView.setVisibility(View.VISIBLE);
                    final int normalColor = getResources().getColor(
                            R.color.flight_normal);
                    final int delayedColor = getResources().getColor(
                            R.color.flight_delayed);
                    if (cachedDepartTitle != null) {
                        showDepartTime(
                            cachedDepartTitle,
                            cachedDepartDate,
                            delayed ? delayedColor : normalColor);
                    }
                    if (cachedArrivalTitle != null) {
                        showArrivalTime(
                            cachedArrivalTitle,
                            cachedArrivalDate,
                            arrivalDelayed ? delayedColor : normalColor);
                    }
                }
            } catch (ParseException e) {
            }

            // finished, canceled or long past flights are not queried again
            if (cachedStatus != null
                    && (cachedStatus.contains("到达") || cachedStatus
                            .contains("取消"))
                    || arrivalDate.getTime() < new Date().getTime() - 1000l * 60 * 60 * 24) {
                // Cancelling before execute stops the request and the onPostExecute update. The
                // badge is still shown from the cache, with an arrived status drawn as normal and
                // anything else as cancelled.
                cancel(true);
                if (cachedStatus != null) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(cachedStatus);
                    statusView.setBackgroundResource(cachedStatus.contains("到达") ?
                            R.drawable.flight_status_normal :
                            R.drawable.flight_status_canceled);
                }
            }
        }

        @Override
        protected JuheFlightStatusResult.JuheFlight doInBackground(Void... arg0) {
            HttpURLConnection connection = null;
            // Without a stored key, one is first fetched from the app's server using the user's
            // name and API key. It is saved in the default preferences so later tasks do not fetch
            // it again.
            if (juheKey == null) {
                try {
                    connection = (HttpURLConnection)new URL(ApiHelper.rewrite(
                            String.format(
                                    "https://trip-app.example/trip/get_keys/jhfs/?username=%s&api_key=%s&version=1.4.1&platform=android",
                                    URLEncoder.encode(username, "utf-8"),
                                    appPrefs.getString("api_key", ""))))
                            .openConnection();
                    int code = connection.getResponseCode();
                    // Any code of 400 or more counts as a failure and ends the task with a null
                    // result.
                    if (code >= 400) {
                        throw new RuntimeException("http status "
                                + connection.getResponseCode());
                    }
                    InputStreamReader reader = new InputStreamReader(
                            connection.getInputStream());
                    String content = com.google.common.io.CharStreams.toString(reader);
                    reader.close();
                    JuheGetKeyResult result = JsonTypedObject.fromJson(content, JuheGetKeyResult.class);
                    juheKey = result.key;
                    appPrefs.edit()
                            .putString("juhe_key", juheKey)
                            .apply();
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            if (error != null) {
                return null;
            }
            try {
                // The query sends the service key, the flight number and the local departure date.
                connection = (HttpURLConnection)new URL(ApiHelper.rewrite(String.format(
                        "https://apis.juhe.cn/plan/s?key=%s&type=json&name=%s&date=%s", juheKey, flightNumber,
                        dateString))).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                String content = com.google.common.io.CharStreams.toString(reader);
                reader.close();
                JuheFlightStatusResult result = JsonTypedObject.fromJson(content, JuheFlightStatusResult.class);
                // A non-zero error_code means the query was rejected. The stored key is dropped
                // and the method calls itself once; because juheKey is now null, that call fetches
                // a new key first. A second rejection returns null.
                if (result.error_code != 0) {
                    if (retryAllowed) {
                        // drop the cached key and retry once with a fresh one
                        appPrefs.edit().remove("juhe_key").apply();
                        retryAllowed = false;
                        juheKey = null;
                        return doInBackground();
                    } else {
                        return null;
                    }
                }
                // Only the entry with the trip's departure and arrival airport codes is used, so
                // other entries for the same flight number are ignored. Null is returned when none
                // match.
                if (result.result != null) {
                    for (JuheFlightStatusResult.JuheFlight flight : result.result) {
                        if (flight.DepCode.equals(departCode)
                                && flight.ArrCode.equals(arrivalCode)) {
                            return flight;
                        }
                    }
                }
            } catch (Exception e) {
                error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(JuheFlightStatusResult.JuheFlight flight) {
            showFlightStatus(flight);
        }

        /**
         * Shows and caches the status, gate and baggage claim, then the departure and arrival
         * times. Each time uses the actual value if there is one, then the expected value, then
         * the scheduled value. When anything failed, or no matching flight was found, it reports
         * the error and shows the failure text instead.
         */
        public void showFlightStatus(JuheFlightStatusResult.JuheFlight flight) {
            if (error == null && flight != null) {
                final int normalColor = getResources().getColor(
                        R.color.flight_normal);
                final int delayedColor = getResources().getColor(
                        R.color.flight_delayed);
                final int canceledColor = getResources().getColor(
                        R.color.flight_canceled);
                statusView.setText(flight.status);
                // The badge style comes from the status text: "延误" (delayed) is checked first,
                // then "取消" (cancelled), and anything else is normal.
                statusView.setBackgroundResource(flight.status.contains("延误") ?
                        R.drawable.flight_status_delayed :
                        flight.status.contains("取消") ?
                                R.drawable.flight_status_canceled :
                                R.drawable.flight_status_normal);
                statusView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(flight.BoardingGate)) {
                    boardingGateView.setText(flight.BoardingGate);
                }
                if (!TextUtils.isEmpty(flight.bagClaim)) {
                    bagClaimView.setText(flight.bagClaim);
                }
                statusPrefs
                        .edit()
                        .putString(flightNumber + "_status_" + dateString,
                                flight.status)
                        .putString(flightNumber + "_bg_" + dateString,
                                flight.BoardingGate)
                        .putString(flightNumber + "_bag_" + dateString,
                                flight.bagClaim).apply();
                // An exact cancelled status shows the expected-time titles with no times, which
                // leaves the time views as they were, in the cancelled colour.
                if (flight.status.equals("取消")) {
                    showDepartTime(
                        getString(R.string.event_flighttrip_expected_depart_time),
                        null,
                        canceledColor);
                    showArrivalTime(
                        getString(R.string.event_flighttrip_expected_arrival_time),
                        null,
                        canceledColor);
                }
                else {
                    final Date now = new Date();
                    if (flight.Dactual != null) {
                        // The departure is marked delayed when the time used, or now if the flight
                        // still shows as planned after that time, is later than the scheduled
                        // DepTime.
                        final Date actual = !flight.Dactual
                                .after(now) && flight.status.contains("计划") ? now
                                : flight.Dactual;
                        final boolean delayed = actual
                                .after(flight.DepTime);
                        showDepartTime(
                            getString(R.string.event_flighttrip_actual_depart_time),
                            flight.Dactual,
                            delayed ? delayedColor : normalColor);
                    } else if (flight.Dexpected != null) {
                        final Date expected = !flight.Dexpected
                                .after(now) && flight.status.contains("计划") ? now
                                : flight.Dexpected;
                        final boolean delayed = expected
                                .after(flight.DepTime);
                        showDepartTime(
                            getString(R.string.event_flighttrip_expected_depart_time),
                            flight.Dexpected,
                            delayed ? delayedColor : normalColor);
                    } else {
                        // With neither an actual nor an expected departure time, the scheduled
                        // time is shown in the normal colour.
                        showDepartTime(
                            getString(R.string.event_flighttrip_expected_depart_time),
                            flight.DepTime, normalColor);
                    }
                    if (flight.Aactual != null) {
                        final Date actual = !flight.Aactual
                                .after(now)
                                && !flight.status.contains("到达") ? now
                                : flight.Aactual;
                        // This flag marks a late arrival and picks the delayed colour. A past
                        // arrival time without the arrived status counts as now.
                        final boolean diverted = actual
                                .after(flight.ArrTime);
                        showArrivalTime(
                            getString(R.string.event_flighttrip_actual_arrival_time),
                            flight.Aactual,
                            diverted ? delayedColor : normalColor);
                    } else if (flight.Aexpected != null) {
                        final Date expected = !flight.Aexpected
                                .after(now)
                                && !flight.status.contains("到达") ? now
                                : flight.Aexpected;
                        final boolean diverted = expected
                                .after(flight.ArrTime);
                        showArrivalTime(
                            getString(R.string.event_flighttrip_expected_arrival_time),
                            flight.Aexpected,
                            diverted ? delayedColor : normalColor);
                    } else {
                        // With neither an actual nor an expected arrival time, the scheduled time
                        // is shown in the normal colour.
                        showArrivalTime(
                            getString(R.string.event_flighttrip_expected_arrival_time),
                            flight.ArrTime, normalColor);
                    }
                }
            } else {
                IxrariaApp.reportError(this, error);
                statusView.setText(R.string.load_flight_status_failed);
            }
        }

        /**
         * Sets the departure title and, when a time is given, shows it in the given colour. Both
         * are saved under the flight's cache keys so the constructor can show them at once next
         * time. A null time leaves the stored time unchanged.
         */
        public void showDepartTime(String title, Date time, int color) {
            // Shown and stored in the departure airport's offset, as the card and the cache read it.
            timeFormat.setTimeZone(departZone);
            fullDateFormat.setTimeZone(departZone);
            TextView titleView = (TextView)card_list.findViewById(
                    R.id.event_flighttrip_actual_depart_time_title);
            TextView timeView = (TextView)card_list.findViewById(
                    R.id.event_flighttrip_actual_depart_time);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            if (time != null) {
                timeView.setText(timeFormat.format(time));
                timeView.setTextColor(color);
            }
            statusPrefs.edit()
                    .putString(flightNumber + "_depart_title_" + dateString, title)
                    .apply();
            if (time != null) {
                statusPrefs.edit()
                        .putString(flightNumber + "_depart_time_" + dateString, fullDateFormat.format(time))
                        .apply();
            }
        }

        /**
         * Counterpart of showDepartTime for the arrival, using the arrival airport's zone and the
         * _arrival_ cache keys.
         */
        public void showArrivalTime(String title, Date time, int color) {
            timeFormat.setTimeZone(arrivalZone);
            fullDateFormat.setTimeZone(arrivalZone);
            TextView titleView = (TextView)card_list.findViewById(
                    R.id.event_flighttrip_actual_arrival_time_title);
            TextView timeView = (TextView)card_list.findViewById(
                    R.id.event_flighttrip_actual_arrival_time);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            if (time != null) {
                timeView.setText(timeFormat.format(time));
                timeView.setTextColor(color);
            }
            statusPrefs.edit()
                    .putString(flightNumber + "_arrival_title_" + dateString, title)
                    .apply();
            if (time != null) {
                statusPrefs.edit()
                        .putString(flightNumber + "_arrival_time_" + dateString, fullDateFormat.format(time))
                        .apply();
            }
        }
    }

    /**
     * Deletes the event on the server, then removes it from the local trip, saves the trip,
     * deletes the event's files and its stored contacts. The local steps run only when the server
     * accepts the request.
     */
    class DeleteTripTask extends SuperActivity.ProgressTask<Void> {
        Exception error;

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                String url = ApiHelper.buildUrl(subItinerary.resource_uri)
                        + String.format("&api_key=%s&username=%s",
                                apiKey, ApiHelper.encodeParam(username));
                connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setRequestMethod("DELETE");
                int code = connection.getResponseCode();
                // 204 means deleted and 404 means already gone, so both lead to removing the event
                // locally. Any other code throws before the local data is touched.
                if (code != 204 && code != 404) {
                    throw new RuntimeException(
                            "DELETE request result in code " + code);
                }
                itinerary.removeItinerary(subItinerary);
                IxrariaApp.instance.saveItinerary(itinerary);
                IxrariaApp.instance.removeSubItineraryFiles(itinerary.id, subItinerary);
                IxrariaApp.instance.getSharedPreferences("contacts", 0).edit().remove(subItinerary.resource_uri).apply();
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (error == null) {
                // For a flight, the arrival-time entry for its departure date is removed from the
                // default preferences before the screen closes.
                if (subItinerary instanceof Itinerary.FlightTrip) {
                    Itinerary.FlightTrip trip = (Itinerary.FlightTrip)subItinerary;
                    SharedPreferences statusPrefs = PreferenceManager
                            .getDefaultSharedPreferences(EventDetailActivity.this);
                    statusPrefs
                            .edit()
                            .remove(trip.flight_number + "_arrival_time_"
                                    + new SimpleDateFormat("yyyy-MM-dd")
                                            .format(trip.departDate)).commit();
                }
                // The event no longer exists, so the detail screen closes. On failure it stays
                // open and shows a toast.
                finish();
            } else {
                Toast.makeText(IxrariaApp.instance,
                        R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the chosen reminder lead time, given in hours, to the server. Only when that succeeds
     * does it update the local event and refresh the menu icon.
     */
    class ReminderUpdateTask extends SuperActivity.ProgressTask<Void> {
        final EventDetailActivity activity = EventDetailActivity.this;
        Exception error;
        int hours;

        ReminderUpdateTask(int hours) {
            this.hours = hours;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // The request goes to the resource URI from the activity's extras, with the API
                // key and the encoded user name added as query parameters.
                String url = ApiHelper.buildUrl(resource_uri)
                        + String.format("&api_key=%s&username=%s", apiKey,
                                ApiHelper.encodeParam(username));
                connection = (HttpURLConnection)new URL(url).openConnection();
                connection.setRequestProperty("Content-Type", //
                        "application/json");
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(
                        connection.getOutputStream());
                // The server stores notify_time in minutes, so the hour count is multiplied by 60.
                writer.write(String.format("{\"notify_time\":%d}", hours * 60));
                writer.close();
                // Only status 200 counts as success. Anything else throws and leaves the local
                // notify_time unchanged.
                if (connection.getResponseCode() != 200) {
                    throw new RuntimeException("http status"
                            + connection.getResponseCode());
                }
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (error == null) {
                // Stored in minutes, like the server value. For example, 3 hours gives 180.
                // invalidateOptionsMenu then rebuilds the menu, so the bell icon shows enabled for
                // any non-zero value.
                subItinerary.notify_time = hours * 60;
                invalidateOptionsMenu();
                itinerary.replaceItinerary(subItinerary);
                // The updated trip is saved from a separate thread so the UI thread is not
                // blocked.
                new Thread(new DeferredSaveRunnable(this)).start();
            } else {
                Toast.makeText(EventDetailActivity.this,
                        R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
