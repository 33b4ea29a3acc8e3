/*
 * Copies itinerary items into the device calendar during a sync. onPerformSync finds or creates
 * the account's calendar and gathers itineraries from the in-memory cache or from cache files. The
 * add*Events methods turn each car rental, flight, hotel stay, train trip and custom activity into
 * CalendarEventEntry objects, and each entry then gets a ContentValues row. Old rows for the whole
 * calendar or for one itinerary are deleted, and the new rows are bulk-inserted. A sync version
 * kept in default shared preferences decides whether the calendar is dropped and rebuilt first,
 * and it is written back only when the try block runs to its end.
 */
package cc.ixraria.android_app.app;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.CacheDirs;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Mirrors itineraries into one calendar per account of type "ixraria.cc". Events for a trip are
 * replaced wholesale on each sync.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Used for strings, colors, default preferences and the cache directory.
	 */
	Context context;
	
	/**
	 * Compared with the stored "calendar_sync_ver" preference. If the stored value is 1 and this
	 * is 2, the next sync rebuilds the calendar once and then stores 2.
	 */
	public static int syncVersion = 2;
	
	/**
	 * The three-argument super constructor needs a newer API level than the two-argument one,
	 * which is the fallback below.
	 */
	@SuppressLint("NewApi")
	public CalendarSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		this.context = context;
	}
	
	public CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Both URIs carry the sync-adapter flag and the account, which the calendar provider
		// requires before a sync adapter may insert calendars or write sync columns.
		Uri calendarUri = buildCalendarUri(Calendars.CONTENT_URI, account.name,
				"ixraria.cc");
		Uri eventUri = buildCalendarUri(Events.CONTENT_URI, account.name,
				"ixraria.cc");
		
		// 0 means every itinerary is synced; any other value limits reading, deleting and
		// inserting to that itinerary.
		int itineraryId = extras.getInt("itinerary_id", 0);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of 1 makes an install with no stored value count as outdated, so the rebuild
		// path also creates the first calendar.
		int currentSyncVer = prefs.getInt("calendar_sync_ver", 1);
		
		Cursor cursor = null;
		
		try {
			String[] calendarProjections = {"_id"};
			// Matches by account type alone, so any calendar of this type is found or deleted.
			String calendarSelection = Calendars.ACCOUNT_TYPE + " = ?";
			// _SYNC_ID holds the itinerary id as text (set below), which is what lets one
			// itinerary's events be replaced without touching the others.
			String eventSelection = "(calendar_id = ?) and (" + Events._SYNC_ID + " = ?)";
			
			// Describes the calendar to insert; it is only used on the two insert paths.
			ContentValues values = new ContentValues();
			values.put(Calendars.ACCOUNT_NAME, account.name);
			values.put(Calendars.ACCOUNT_TYPE, "ixraria.cc");
			values.put("name", "ixraria");
			values.put(Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.calendar_title));
			values.put(Calendars.CALENDAR_COLOR, context.getResources().getColor(R.color.main_theme_light));
			values.put(Calendars.CALENDAR_ACCESS_LEVEL, 200);
			values.put("ownerAccount", account.name);
			values.put(Calendars.VISIBLE, 1);
			values.put("sync_events", 1);
			
			cursor = provider.query(calendarUri, calendarProjections, calendarSelection, new String[] {"ixraria.cc"}, null);
			
			// An existing calendar is queried first so that its events can be removed before the
			// calendar itself is removed.
			if (currentSyncVer < syncVersion) {
				// Recreate the calendar when the stored sync version is outdated
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					long calendarId = cursor.getLong(0);
					provider.delete(eventUri, "calendar_id = ?", new String[] {String.valueOf(calendarId)});
					provider.delete(calendarUri, calendarSelection, new String[] {"ixraria.cc"});
				}
				// Closed before the cursor is reassigned; the new query on the inserted row's URI
				// returns the _id of the new calendar.
				cursor.close();
				
				Uri newCalendarUri = provider.insert(calendarUri, values);
				cursor = provider.query(newCalendarUri, calendarProjections, null, null, null);
			} else if (cursor.getCount() == 0) {
				cursor.close();
				Uri newCalendarUri = provider.insert(calendarUri, values);
				cursor = provider.query(newCalendarUri, calendarProjections, null, null, null);
			}
			
			// Takes the id from the first row on every path, whether the calendar is new or old.
			cursor.moveToFirst();
			long calendarId = cursor.getLong(0);
			
			ArrayList<CalendarEventEntry> eventList = new ArrayList<CalendarEventEntry>();
			// With "delete" set, eventList stays empty, so the sync only removes events.
			if (!extras.getBoolean("delete")) {
				// The in-memory cache is used whenever it is present; the cache files are read
				// only when it is null.
				if (IxrariaApp.cachedItineraries != null) {
					for (Itinerary itinerary : IxrariaApp.cachedItineraries.objects) {
						if (itineraryId == 0 || itinerary.id == itineraryId) {
							addItineraryEvents(itinerary, eventList);
						}
					}
				} else {
					File itineraryDir = CacheDirs.getItineraryDir(context);
					if (itineraryId == 0) {
						// Synchronize all
						File metaFile = new File(itineraryDir, "meta");
						// Without the meta file the sync returns before deleting anything or
						// saving the version, although the calendar may already have been created.
						if (metaFile.exists()) {
							FileReader metaFileReader = new FileReader(metaFile);
							String metaData = com.google.common.io.CharStreams.toString(metaFileReader);
							metaFileReader.close();
							
							ItineraryList.Meta metadata = JsonTypedObject.fromJson(metaData, ItineraryList.Meta.class);
							// A JSONException in one file is reported and that file is skipped; an
							// IOException ends the whole sync in the outer catch.
							for (String objectFile : metadata.objectFileNames) {
								FileReader objectFileReader = null;
								try {
									File cacheFile = new File(itineraryDir, objectFile);
									objectFileReader = new FileReader(cacheFile);
									String itineraryData = com.google.common.io.CharStreams.toString(objectFileReader);
									objectFileReader.close();
									Itinerary itinerary = JsonTypedObject.fromJson(itineraryData, Itinerary.class);
									addItineraryEvents(itinerary, eventList);
								} catch (JSONException e) {
									IxrariaApp.reportError(this, e);
								} finally {
									com.google.common.io.Closeables.closeQuietly(objectFileReader);
								}
							}
						} else {
							return;
						}
					} else {
						FileReader itineraryFile = null;
						try {
							// The single-itinerary cache file is named by its id, e.g. itinerary
							// 42 is read from file "42".
							File cacheFile = new File(itineraryDir, String.valueOf(itineraryId));
							itineraryFile = new FileReader(cacheFile);
							String itineraryData = com.google.common.io.CharStreams.toString(itineraryFile);
							itineraryFile.close();
							Itinerary itinerary = JsonTypedObject.fromJson(itineraryData, Itinerary.class);
							addItineraryEvents(itinerary, eventList);
						} catch (JSONException e) {
							IxrariaApp.reportError(this, e);
						} finally {
							com.google.common.io.Closeables.closeQuietly(itineraryFile);
						}
					}
				}
				
				// Rows are built only after every itinerary has been read, so a read failure that
				// aborts the sync leaves the old events in place.
				for (CalendarEventEntry e : eventList) {
					e.values = new ContentValues();
					e.values.put("calendar_id", calendarId);
					e.values.put("title", e.title);
					e.values.put("eventLocation", e.location);
					// Times are stored as epoch milliseconds.
					e.values.put("dtstart", e.startTime.getTime());
					// Point events such as a hotel check-in have no end time, so dtend is left
					// out.
					if (e.endTime != null)
						e.values.put("dtend", e.endTime.getTime());
					if (e.startTimezone != null)
						e.values.put("eventTimezone", e.startTimezone);
					if (e.endTimezone != null && Build.VERSION.SDK_INT >= 14)
						e.values.put(Events.EVENT_END_TIMEZONE, e.endTimezone);
				
					// The constructor keeps the "GMT+8" defaults whenever a null is passed, so
					// both zones are never null and these puts store the same values as the
					// guarded ones above.
					e.values.put("eventTimezone", e.startTimezone);
					if (Build.VERSION.SDK_INT >= 14) {
						e.values.put(Events.EVENT_END_TIMEZONE, e.endTimezone);
					}
					// This is the id that eventSelection matches when a single itinerary is
					// synced.
					e.values.put(Events._SYNC_ID, String.valueOf(e.itinerary.id));
					
					if (Build.VERSION.SDK_INT >= 14) {
						// Keeps the item's resource URI on the row; the column exists from API 14
						// on.
						e.values.put(Events.SYNC_DATA1, e.resourceUri);
					}
				
					// Link the event back to the app
					if (Build.VERSION.SDK_INT >= 16) {
						e.values.put(Events.CUSTOM_APP_PACKAGE, "cc.ixraria.android_app.app");
						e.values.put(Events.CUSTOM_APP_URI, 
								String.format("ixraria://view_event/%d/%s/%s",
										e.itinerary.id,
										Uri.encode(e.itinerary.description),
										Uri.encode(e.resourceUri))
								);
					}
				}
			}
			
			// Eliminate existing entries
			if (itineraryId == 0) {
				// Deletion runs even when the list is empty, which is how the "delete" extra and
				// an itinerary with no items clear the old events.
				provider.delete(eventUri, "calendar_id = ?", new String[] {String.valueOf(calendarId)});
			} else {
				provider.delete(eventUri, eventSelection, new String[] {String.valueOf(calendarId), String.valueOf(itineraryId)});
			}
			
			if (!eventList.isEmpty()) {
				// Add the new events
				provider.bulkInsert(eventUri,
					com.google.common.collect.Iterables.toArray(
						com.google.common.collect.Iterables.transform(eventList, new CalendarEventValuesMapper(this)),
						ContentValues.class
					)
				);
			}
			// The version is saved last, so a failed rebuild is tried again on the next sync.
			if (currentSyncVer < syncVersion) {
				prefs.edit().putInt("calendar_sync_ver", syncVersion).apply();
			}
		} catch (Exception e) {
			// Every exception is reported and swallowed; syncResult is never updated.
			IxrariaApp.reportError(this, e);
		} finally {
			// The cursor may already be closed or reassigned on the rebuild path, so it is only
			// closed if it is still open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Appends the sync-adapter flag, the account name and the account type as query parameters to
	 * the given base URI.
	 */
	static Uri buildCalendarUri(Uri baseUri, String accountName, String accountType) {
		return baseUri.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME,
				accountName).appendQueryParameter(
						Calendars.ACCOUNT_TYPE,
				accountType).build();
	}
	
	/**
	 * Expands every item list of the itinerary into entries, category by category; each list is
	 * iterated directly, so none may be null.
	 */
	void addItineraryEvents(Itinerary itinerary, ArrayList<CalendarEventEntry> eventList) {
		for (Itinerary.CarRental rental : itinerary.carrental) {
			addCarRentalEvents(itinerary, rental, eventList);
		}
		for (Itinerary.FlightTrip flight : itinerary.flighttrip) {
			addFlightTripEvents(itinerary, flight, eventList);
		}
		for (Itinerary.HotelStay hotel : itinerary.hotelstay) {
			addHotelStayEvents(itinerary, hotel, eventList);
		}
		for (Itinerary.TrainTrip train : itinerary.traintrip) {
			addTrainTripEvents(itinerary, train, eventList);
		}
		for (Itinerary.CustomActivity activity : itinerary.customactivity) {
			addCustomActivityEvents(itinerary, activity, eventList);
		}
	}
	
	/**
	 * A rental becomes two point events, one for pickup and one for dropoff, each titled with its
	 * company and name and placed at its address.
	 */
	void addCarRentalEvents(Itinerary itinerary, Itinerary.CarRental carRental, ArrayList<CalendarEventEntry> eventList) {
		eventList.add(new CalendarEventEntry(itinerary, carRental.resource_uri,
				context.getString(R.string.calendar_carrental_pickup_title, carRental.pickup.company, carRental.pickup.name),
				carRental.pickup.address, carRental.pickup_time, null, null, null));
		eventList.add(new CalendarEventEntry(itinerary, carRental.resource_uri,
				context.getString(R.string.calendar_carrental_dropoff_title, carRental.dropoff.company, carRental.dropoff.name),
				carRental.dropoff.address, carRental.dropoff_time, null, null, null));
	}
	
	/**
	 * A flight is one event running from departure to arrival. The zone offsets become the start
	 * and end time zones, and a null offset falls back to GMT+8.
	 */
	void addFlightTripEvents(Itinerary itinerary, Itinerary.FlightTrip trip, ArrayList<CalendarEventEntry> eventList) {
		eventList.add(new CalendarEventEntry(itinerary, trip.resource_uri,
				context.getString(R.string.calendar_flight_title, trip.flight_number),
				trip.depart_airport.airport_name,
				trip.departDate, trip.arrivalDate, trip.depart_time_offset, trip.arrival_time_offset));
	}
	
	/**
	 * A hotel stay becomes two point events at the hotel address, one for check-in and one for
	 * check-out.
	 */
	void addHotelStayEvents(Itinerary itinerary, Itinerary.HotelStay stay, ArrayList<CalendarEventEntry> eventList) {
		eventList.add(new CalendarEventEntry(itinerary, stay.resource_uri,
				context.getString(R.string.calendar_hotel_checkin_title, stay.hotel_name.hotel_name),
				stay.hotel_name.hotel_addr, stay.checkinDate, null, null, null));
		eventList.add(new CalendarEventEntry(itinerary, stay.resource_uri,
				context.getString(R.string.calendar_hotel_checkout_title, stay.hotel_name.hotel_name),
				stay.hotel_name.hotel_addr, stay.checkoutDate, null, null, null));
	}
	
	/**
	 * A train trip spans departure to arrival in the default zones. Its location adds the station
	 * address only when the address is present.
	 */
	void addTrainTripEvents(Itinerary itinerary, Itinerary.TrainTrip train, ArrayList<CalendarEventEntry> eventList) {
		eventList.add(new CalendarEventEntry(itinerary, train.resource_uri,
				context.getString(R.string.calendar_train_title, train.train_number),
				(train.depart_station.address != null ?
					context.getString(R.string.calendar_train_station, train.depart_station.name, train.depart_station.address) :
					context.getString(R.string.calendar_train_station_station_only, train.depart_station.name)),
					train.depart_time, train.arrival_time, null, null));
	}
	
	/**
	 * A custom activity becomes one point event, titled with its name and with the place and
	 * address as its location.
	 */
	void addCustomActivityEvents(Itinerary itinerary, Itinerary.CustomActivity activity, ArrayList<CalendarEventEntry> eventList) {
		eventList.add(new CalendarEventEntry(itinerary, activity.resource_uri,
				activity.activity_name,
				context.getString(R.string.location_format, activity.activity_place, activity.activity_address),
				activity.activity_time, null, null, null));
	}
	
	/**
	 * Holds one event before it is written. values stays null until onPerformSync fills it, and
	 * the mapper returns that field.
	 */
	class CalendarEventEntry {
		Itinerary itinerary;
		String resourceUri;
		String title;
		String location;
		Date startTime;
		Date endTime;
		/**
		 * Used when the caller passes null for a zone, which every event except flights does.
		 */
		String startTimezone = "GMT+8";
		String endTimezone = "GMT+8";
		
		ContentValues values;

		CalendarEventEntry(Itinerary itinerary, String resourceUri, String title, String location, Date startTime, Date endTime, String startTimezone, String endTimezone) {
			this.itinerary = itinerary;
			this.resourceUri = resourceUri;
			this.title = title;
			this.location = location;
			this.startTime = startTime;
			this.endTime = endTime;
			
			if (startTimezone != null)
				this.startTimezone = startTimezone;
			if (endTimezone != null)
				this.endTimezone = endTimezone;
		}
	}
}
