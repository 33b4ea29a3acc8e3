/*
 * Lets the user choose a target itinerary for the trips in moveTripList, which currently belong to
 * the itinerary numbered fromId, and records the move on the server and in the local cache.
 * onCreate fills an expandable list from ItineraryListAdapter, and child clicks go to
 * MoveTripChildClickListener. The action_new menu item opens a text dialog for naming a new
 * itinerary; NewItineraryTask creates one and reloads the list. MoveTripTask posts the move in the
 * background and, only if the post succeeded, moves the matching cached entries, then opens the
 * target's detail screen.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.TripBulkOperationRequest;
import cc.ixraria.android_app.app.task.ItineraryTask;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.primitives.Ints;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class MoveTripToItineraryActivity extends SuperActivity {

	@InjectView
	ExpandableListView expandable_list;
	@InjectView
	Toolbar toolbar;
	
	@RequiredExtra
	String title;
	/**
	 * Id of the source itinerary; finishMove uses it to find the cached copy the trips are taken
	 * from.
	 */
	@RequiredExtra
	int fromId;
	/**
	 * Its toString() is sent as the list parameter, and its per-type id arrays decide which cached
	 * entries move.
	 */
	@RequiredExtra
	TripBulkOperationRequest moveTripList;
	ItineraryListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_itinerary);
		ViewInjector.injectActivity(this);
		setSupportActionBar(toolbar);

		// When loadItinerariesFailed() returns true the activity finishes here, before the adapter
		// is built. The return keeps the rest of onCreate from touching the list.
		if(loadItinerariesFailed()) {
			finish();
			return;
		}
		
		adapter = new ItineraryListAdapter(this, fromId);
		expandable_list.setAdapter(adapter);
		expandable_list.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        expandable_list.setOnChildClickListener(new MoveTripChildClickListener(this));

		// Groups 0 and 1 are opened at start, which needs the adapter to report at least two
		// groups.
		expandable_list.expandGroup(0);
		expandable_list.expandGroup(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_choose_itinerary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// Only action_new is handled here; every other item goes to the superclass.
		if(item.getItemId() == R.id.action_new) {
			final View layout = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
			final MaterialDialog dialog = new MaterialDialog.Builder(this).customView(layout, false).title(R.string.title_activity_create_itinerary).positiveText(R.string.dialog_ok).negativeText(R.string.dialog_cancel).callback(new MoveTripInputCallback(this)).build();
			// The focus listener is attached before show(), so it is in place when the text field
			// first gets focus.
			layout.findViewById(R.id.text).setOnFocusChangeListener(new FocusSoftInputListener(this, dialog));
			dialog.show();
			ret = true;
		}else
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

	/**
	 * doInBackground runs sendMoveRequest and onPostExecute runs finishMove; error, set off the UI
	 * thread, is the only signal passed between them and stays null on success.
	 */
	class MoveTripTask extends ProgressTask<Void> {

		Itinerary itinerary;
		Exception error;
		
		MoveTripTask(Itinerary itinerary) {
			this.itinerary = itinerary;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return sendMoveRequest(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishMove(result);
		}
		
		protected Void sendMoveRequest(Void... params) {
			
			HttpURLConnection connection = null;
			
			try {
				// The address goes through ApiHelper.rewrite before the connection is opened.
				connection = (HttpURLConnection)new URL(ApiHelper.rewrite("https://travel-planner.example/trip/move_trip_to_itinerary/?version=1.4.1&platform=android")).openConnection();

				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				// The body is form-encoded: the itinerary id is written as a bare integer, while
				// the list, apiKey and username inherited from SuperActivity each pass through
				// ApiHelper.encodeParam.
				writer.write(String.format("itinerary=%d&list=%s&api_key=%s&username=%s", itinerary.id, ApiHelper.encodeParam(moveTripList.toString()), ApiHelper.encodeParam(apiKey), ApiHelper.encodeParam(username)));
				// Closing the writer flushes the body before getResponseCode reads the reply.
				writer.close();
				
				int code = connection.getResponseCode();
				// Any status but 200 is turned into an exception, so it follows the same path as a
				// network failure.
				if(code != 200)
					throw new RuntimeException("response code is " + code);
			} catch (Exception e) {
				
				// Failures are reported and stored, not rethrown; the method always returns null.
				IxrariaApp.reportError(this, e);
				error = e;
				
			}finally {
				// The connection is released on success and failure alike.
				if(connection != null) {
					connection.disconnect();
				}
			}
			
			return null;
		}
		
		protected void finishMove(Void result) {
			// ProgressTask's own post-execute step runs before the outcome is examined.
			super.onPostExecute(result);
			
			if(error == null) {
				
				// move the selected trips from the source itinerary to the target one
				Itinerary from = IxrariaApp.cachedItineraries.findItinerary(fromId);
				// Each of the five entry kinds is handled the same way: an entry whose id is in
				// the matching id array gets the target's resource_uri, is added to the target and
				// is removed from the source.
				for(Itinerary.FlightTrip trip : from.flighttrip) {
					if(Ints.contains(moveTripList.flighttrip, trip.id)) {
						trip.itinerary = itinerary.resource_uri;
						itinerary.addItinerary(trip);
						from.removeItinerary(trip);
					}
				}
				for(Itinerary.CarRental rental : from.carrental) {
					if(Ints.contains(moveTripList.carrental, rental.id)) {
						rental.itinerary = itinerary.resource_uri;
						itinerary.addItinerary(rental);
						from.removeItinerary(rental);
					}
				}
				for(Itinerary.TrainTrip trip : from.traintrip) {
					if(Ints.contains(moveTripList.traintrip, trip.id)) {
						trip.itinerary = itinerary.resource_uri;
						itinerary.addItinerary(trip);
						from.removeItinerary(trip);
					}
				}
				for(Itinerary.HotelStay stay : from.hotelstay) {
					if(Ints.contains(moveTripList.hotelstay, stay.id)) {
						stay.itinerary = itinerary.resource_uri;
						itinerary.addItinerary(stay);
						from.removeItinerary(stay);
					}
				}
				for(Itinerary.CustomActivity activity : from.customactivity) {
					if(Ints.contains(moveTripList.customactivity, activity.id)) {
						activity.itinerary = itinerary.resource_uri;
						itinerary.addItinerary(activity);
						from.removeItinerary(activity);
					}
				}
				
				// Called once on each itinerary after all five kinds have been moved.
				from.onLoaded();
				itinerary.onLoaded();
				
				// MoveTripRunnable gets the updated source itinerary and runs off the UI thread.
				new Thread(new MoveTripRunnable(this, from)).start();
				
				finish();
				// The detail screen receives the target id as a String extra.
				startActivity(new Intent(MoveTripToItineraryActivity.this, ItineraryDetailActivity.class).putExtra("id", String.valueOf(itinerary.id)));
				
			}else
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Reloads the adapter only when loading succeeds. The progress dialog opens in the constructor
	 * and always closes in onItineraryCreated.
	 */
	class NewItineraryTask extends ItineraryTask {
		/**
		 * Kept so the constructor and onItineraryCreated show and dismiss the progress dialog on
		 * the same activity.
		 */
		SuperActivity activity;
		
        NewItineraryTask(final SuperActivity activity, String description) {
			// The city path always uses id 1, and both date arguments are the current time.
			super(activity.username, activity.apiKey, null, description, String.format("/info/api/place_api/city/%d/", 1), new Date(), new Date());
			this.activity = activity;
			activity.showProgressDialog(this);
		}
   
        @Override
        protected void onPostExecute(Itinerary result) {
        	// Sends the result to the override below instead of calling super.onPostExecute.
        	onItineraryCreated(result);
        }
        
        @Override
        protected void onItineraryCreated(Itinerary result) {
        	super.onItineraryCreated(result);
	        activity.dismissProgressDialog();
	        // The error checked here is the field inherited from ItineraryTask.
	        if(error == null) {
	        	adapter.reloadItineraries();
	        	adapter.notifyDataSetChanged();
	        }
	    }
        
    }
	
}
