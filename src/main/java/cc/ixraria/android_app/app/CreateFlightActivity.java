/*
 * Adds a flight to an itinerary by first looking up the typed flight number and departure date on
 * the flight autocomplete service. submit validates the form and runs FlightLookupTask off the UI
 * thread. The lookup's result decides the next step: create the flight at once, let the user pick
 * from several matches, or open the manual flight form. The lookup and picker paths set
 * selectedFlight before creation, because createTask builds the request body from it once the
 * inherited submit is called. Request code 0 marks the match picker and 1 the manual form, and
 * onActivityResult relies on those numbers.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteFlight;
import cc.ixraria.android_app.app.json.CreateFlight;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateFlightActivity extends EditTripActivity{
	@InjectView
	Toolbar toolbar;
	@InjectView
	EditText form_flight_number;
	@InjectView
	EditText form_flight_depart_date;
	AutoCompleteFlight selectedFlight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When loadItinerariesFailed returns true, the activity closes before any layout is built
		// or view is injected.
		if(loadItinerariesFailed()){
			finish();
			return;
		}
		setContentView(R.layout.activity_create_flight);
		ViewInjector.injectActivity(this);
		
		setupToolbar(toolbar);
		// Restores a match chosen before the activity was recreated, under the same key that
		// onSaveInstanceState writes.
		if(savedInstanceState!=null){
			selectedFlight=savedInstanceState.getParcelable("selectedFlight");
		}
		
		form_flight_depart_date.setOnClickListener(new CreateFlightDepartDateListener(this));
		// AllCaps upper-cases typed letters, so the number is looked up and stored in capitals.
		form_flight_number.setFilters(new InputFilter[]{
				new InputFilter.AllCaps()
		});
	}
	
	/**
	 * Turns the JSON array into one AutoCompleteFlight per element, in order. An empty array gives
	 * an empty result, and a body that is not an array throws JSONException, which doInBackground
	 * catches.
	 */
	AutoCompleteFlight[] parseFlights(String json) throws JSONException{
		JSONArray array=new JSONArray(json);
		AutoCompleteFlight[] flights=new AutoCompleteFlight[array.length()];
		for(int i=0;i<flights.length;++i){
			flights[i]=JsonTypedObject.fromJson(array.getJSONObject(i), AutoCompleteFlight.class);
		}
		return flights;
	}
	
	class FlightLookupTask extends ProgressTask<AutoCompleteFlight[]>{
		Exception error;
		String flightNumber;
		String departDate;
		
		/**
		 * Reads both fields on the thread that creates the task, so doInBackground never touches
		 * the views.
		 */
		FlightLookupTask(){
			flightNumber=form_flight_number.getText().toString();
			departDate=form_flight_depart_date.getText().toString();
		}
		
		@Override
		protected AutoCompleteFlight[] doInBackground(Void... params){
			HttpURLConnection conn=null;
			try{
				// Rewrites the form's date, read with dateFormat, as yyyy-MM-dd in the same time
				// zone so the calendar day does not shift.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(dateFormat.getTimeZone());
				String date=sdf.format(dateFormat.parse(departDate));
				URL url=new URL(ApiHelper.rewrite(String.format("https://travel-planner.example/info/autocomplete/flight/?query=%s&date=%s&version=1.4.1&platform=android", URLEncoder.encode(flightNumber, "utf-8"), date)));
				conn=(HttpURLConnection)url.openConnection();
				// Any status of 400 or above becomes an exception, so it takes the same error path
				// as a network or parse failure.
				if(conn.getResponseCode()>=400){
					throw new RuntimeException("http status "+conn.getResponseCode());
				}
				String json=com.google.common.io.CharStreams.toString(new InputStreamReader(conn.getInputStream()));
				return parseFlights(json);
			}catch(Exception ex){
				// On any failure the error is reported, kept for onPostExecute, and null is
				// returned.
				IxrariaApp.reportError(this, ex);
				error=ex;
				return null;
			}finally{
				// Runs on success and on failure alike.
				if(conn!=null){
					conn.disconnect();
				}
			}
		}
		
		@Override
		protected void onPostExecute(AutoCompleteFlight[] result){
			super.onPostExecute(result);
			// error is set whenever doInBackground returned null, so the else branch only sees a
			// parsed array.
			if(error!=null){
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}else{
				// one match is submitted directly, several go to a picker, none to the manual form
				if(result.length==1){
					selectedFlight=result[0];
					// Calls the inherited submit directly, because this class's submit would start
					// another lookup.
					CreateFlightActivity.super.submit();
				}else if(result.length >0){
					// The picker returns its choice as the result extra, read in onActivityResult
					// under request code 0.
					startActivityForResult(new Intent(CreateFlightActivity.this, SelectFlightActivity.class).putExtra("flights", result), 0);
				}else{
					// The manual form is prefilled with what the user typed; its result is passed
					// on under request code 1.
					startActivityForResult(new Intent(CreateFlightActivity.this, EditFlightActivity.class)
						.putExtra("itinerary", itinerary)
						.putExtra("flight_number", form_flight_number.getText().toString())
						.putExtra("depart_date", form_flight_depart_date.getText().toString()), 1);
				}
			}
		}
	}

	@Override
	protected boolean submit(){
		if(validate()){
			new FlightLookupTask().execute();
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the flight from selectedFlight, skipping the lookup that submit() starts.
	 */
	void submitSelectedFlight(){
		super.submit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putParcelable("selectedFlight", selectedFlight);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled child activities are ignored, which leaves the form as it was.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				// The manual form's result is handed to this activity's caller, and then this
				// activity closes.
				setResult(resultCode, data);
				finish();
			}else if(requestCode==0){
				selectedFlight=data.getParcelableExtra("result");
				// Posting defers the follow-up until onActivityResult has returned.
				new Handler().post(new CreateFlightSubmitRunnable(this));
			}
		}
	}

	@Override
	boolean validate(){
		// Short-circuits, so the checks stop at the first one that fails.
		return super.validate()&&checkNotEmpty(form_flight_number)&&checkNotEmpty(form_flight_depart_date);
	}

	@Override
	CreateItineraryTask createTask() throws ParseException {
		CreateFlight entity=new CreateFlight();
		entity.flight_number=form_flight_number.getText().toString();
		// selectedFlight must be set before this runs; its times are copied unchanged.
		entity.depart_time=selectedFlight.depart_time;
		entity.arrival_time=selectedFlight.arrival_time;
		// Airports are stored as short_name(code); for example, short_name Pudong and code PVG
		// give Pudong(PVG).
		entity.depart_airport=String.format("%s(%s)", selectedFlight.depart_airport.short_name, selectedFlight.depart_airport.code);
		entity.arrival_airport=String.format("%s(%s)", selectedFlight.arrival_airport.short_name, selectedFlight.arrival_airport.code);
		// The itinerary is referenced by its API path; for example, itinerary 7 gives
		// /trip/api/trip_api/itinerary/7/.
		entity.itinerary=String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
		return new CreateItineraryTask("POST", "https://travel-planner.example/trip/api/trip_api/flighttrip/?version=1.4.1&platform=android", entity, apiKey, username, Itinerary.FlightTrip.class);
	}

}
