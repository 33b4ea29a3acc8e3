/*
 * Adds a train trip to an itinerary by looking up the typed train number and departure date on the
 * trainline autocomplete service. submit validates the form and runs TrainLookupTask in the
 * background. The returned station list decides whether the trip is created at once, a station
 * picker opens, or the manual train form opens. Once departStation and arrivalStation are set,
 * createTask combines the form's date with the stations' clock times and day numbers to build the
 * departure and arrival times. Request code 0 marks the station picker and 1 the manual form.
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
import cc.ixraria.android_app.app.json.CreateTrain;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.TrainlineStationList;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CreateTrainActivity extends EditTripActivity{
	@InjectView
	Toolbar toolbar;
	@InjectView
	EditText form_train_number;
	@InjectView
	EditText form_train_depart_date;
	TrainlineStationList.TrainStation departStation;
	TrainlineStationList.TrainStation arrivalStation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When loadItinerariesFailed returns true, the activity closes before views are injected.
		if(loadItinerariesFailed()){
			finish();
			return;
		}
		setContentView(R.layout.activity_create_train);
		ViewInjector.injectActivity(this);
		
		setupToolbar(toolbar);
		
		// Restores both stations under the same keys that onSaveInstanceState writes.
		if(savedInstanceState!=null){
			departStation=savedInstanceState.getParcelable("departStation");
			arrivalStation=savedInstanceState.getParcelable("arrivalStation");
		}
		
		form_train_depart_date.setOnClickListener(new CreateTrainDepartDateListener(this));
		// AllCaps upper-cases typed letters, so the number is looked up and stored in capitals.
		form_train_number.setFilters(new InputFilter[]{
				new InputFilter.AllCaps()
		});
	}
	
	class TrainLookupTask extends ProgressTask<TrainlineStationList>{
		Exception error;
		String trainNumber;
		String departDate;
		
		/**
		 * Reads both fields on the thread that creates the task, so doInBackground never touches
		 * the views.
		 */
		TrainLookupTask(){
			trainNumber=form_train_number.getText().toString();
			departDate=form_train_depart_date.getText().toString();
		}
		
		@Override
		protected TrainlineStationList doInBackground(Void... params){
			HttpURLConnection conn=null;
			try{
				// Rewrites the form's date, read with dateFormat, as yyyy-MM-dd in the same time
				// zone so the calendar day does not shift.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(dateFormat.getTimeZone());
				String date=sdf.format(dateFormat.parse(departDate));
				URL url=new URL(ApiHelper.rewrite(String.format("https://travel-planner.example/info/autocomplete/trainline/?query=%s&date=%s&version=1.4.1&platform=android", URLEncoder.encode(trainNumber, "utf-8"), date)));
				conn=(HttpURLConnection)url.openConnection();
				// Any status of 400 or above becomes an exception and takes the same error path as
				// a network or parse failure.
				if(conn.getResponseCode()>=400){
					throw new RuntimeException("http status "+conn.getResponseCode());
				}
				String json=com.google.common.io.CharStreams.toString(new InputStreamReader(conn.getInputStream()));
				// The whole body is parsed into one TrainlineStationList.
				return JsonTypedObject.fromJson(json, TrainlineStationList.class);
			}catch(Exception ex){
				IxrariaApp.reportError(this, ex);
				// Kept for onPostExecute, which tells failure from success by this field rather
				// than by the null result.
				error=ex;
				return null;
			}finally{
				if(conn!=null){
					conn.disconnect();
				}
			}
		}
		
		@Override
		protected void onPostExecute(TrainlineStationList result){
			super.onPostExecute(result);
			// error is set whenever doInBackground returned null, so the else branch only sees a
			// parsed list.
			if(error!=null){
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}else{
				// exactly two stations are submitted directly, more go to a picker, fewer to the manual form
				if(result.station_list.length==2){
					// With exactly two stations, the first is taken as departure and the second as
					// arrival.
					departStation=result.station_list[0];
					arrivalStation=result.station_list[1];
					// Calls the inherited submit, because this class's submit would start another
					// lookup.
					CreateTrainActivity.super.submit();
				}else if(result.station_list.length>2){
					// The picker gets the whole list and returns departStation and arrivalStation
					// extras, which onActivityResult reads under request code 0.
					startActivityForResult(new Intent(CreateTrainActivity.this, SelectTrainStationActivity.class).putExtra("stations", result), 0);
				}else{
					// Zero or one station opens the manual form, prefilled with the typed values,
					// under request code 1.
					startActivityForResult(new Intent(CreateTrainActivity.this, EditTrainActivity.class)
						.putExtra("itinerary", itinerary)
						.putExtra("train_number", form_train_number.getText().toString())
						.putExtra("depart_date", form_train_depart_date.getText().toString()), 1);
				}
			}
		}
	}

	@Override
	protected boolean submit(){
		if(validate()){
			new TrainLookupTask().execute();
			return true;
		}
		return false;
	}
	
	/**
	 * Creates the train trip from the chosen stations, skipping the lookup that submit() starts.
	 */
	void submitSelectedStations(){
		super.submit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putParcelable("departStation", departStation);
		outState.putParcelable("arrivalStation", arrivalStation);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				// The manual form's result is handed to this activity's caller, and then this
				// activity closes.
				setResult(resultCode, data);
				finish();
			}else if(requestCode==0){
				departStation=data.getParcelableExtra("departStation");
				arrivalStation=data.getParcelableExtra("arrivalStation");
				// Posting defers the follow-up until onActivityResult has returned.
				new Handler().post(new CreateTrainSubmitRunnable(this));
			}
		}
	}
	
	@Override
	boolean validate(){
		// Short-circuits, so the checks stop at the first one that fails.
		return super.validate()&&checkNotEmpty(form_train_number)&&checkNotEmpty(form_train_depart_date);
	}

	@Override
	CreateItineraryTask createTask() throws ParseException {
		CreateTrain entity=new CreateTrain();
		entity.train_number=form_train_number.getText().toString();
		entity.itinerary=String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
		entity.depart_station=departStation.station_name;
		entity.arrival_station=arrivalStation.station_name;
		// Extracts only the clock time of each station, read in GMT+8, so it can be joined to the
		// date typed in the form.
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String departDate=form_train_depart_date.getText().toString();
		try{
			// For example, a depart_time of 22:15 gives the form's date followed by T22:15, which
			// is parsed with dateTimeFormat.
			entity.depart_time=dateTimeFormat.parse(departDate+"T"+sdf.format(departStation.depart_time));
			Calendar calendar=Calendar.getInstance();
			// The calendar uses the same GMT+8 zone as the extracted times, so the day shift below
			// is counted in that zone.
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			calendar.setTime(dateTimeFormat.parse(departDate+"T"+sdf.format(arrivalStation.arrival_time)));
			// shift by the number of days the train runs between the two stations
			calendar.add(Calendar.DATE, arrivalStation.day-departStation.day);
			// For example, depart day 1 and arrival day 2 with an arrival time of 06:30 give 06:30
			// on the day after the form's date; equal days add nothing.
			entity.arrival_time=calendar.getTime();
		}catch(ParseException ex){
			// A parse failure is reported, and the task is still built with whatever times were
			// already set.
			com.umeng.analytics.MobclickAgent.reportError(this, ex);
		}
		return new CreateItineraryTask("POST", 
				"https://travel-planner.example/trip/api/trip_api/traintrip/?version=1.4.1&platform=android", 
				entity, apiKey, username, Itinerary.TrainTrip.class);
	}
}
