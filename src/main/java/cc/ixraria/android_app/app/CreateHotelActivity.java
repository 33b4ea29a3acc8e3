/*
 * Adds a hotel stay to an itinerary from a hotel chosen in a picker, plus check-in and check-out
 * dates. Clicks on the form fields are routed through onClick. The name field opens
 * HotelPickerActivity with request code 0, and the date fields open the inherited date picker. The
 * picked hotel is kept in selectedHotel across recreation and shown in the name field. createTask
 * turns it into the request body.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteHotel;
import cc.ixraria.android_app.app.json.CreateHotel;
import cc.ixraria.android_app.app.json.Itinerary;

import java.text.ParseException;

public class CreateHotelActivity extends EditTripActivity implements View.OnClickListener{
	AutoCompleteHotel selectedHotel=null;
	
	@InjectView
	Toolbar toolbar;
	@InjectView
	EditText form_hotel_name;
	@InjectView
	EditText form_hotel_checkin_time;
	@InjectView
	EditText form_hotel_checkout_time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When loadItinerariesFailed returns true, the activity closes before views are injected.
		if(loadItinerariesFailed()){
			finish();
			return;
		}
		setContentView(R.layout.activity_create_hotel);
		ViewInjector.injectActivity(this);
		
		setupToolbar(toolbar);
		toolbar.requestFocus();
		
		form_hotel_name.setOnClickListener(this);
		form_hotel_checkin_time.setOnClickListener(this);
		form_hotel_checkout_time.setOnClickListener(this);
		
		// Restores the pick saved by onSaveInstanceState under the same key, so its name can be
		// shown again below.
		if(savedInstanceState!=null){
			selectedHotel=savedInstanceState.getParcelable("hotel");
		}
		
		if(selectedHotel!=null){
			form_hotel_name.setText(selectedHotel.name);
		}
	}
	
	@Override 
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saved under the key that onCreate reads back; a null selection is stored as null.
		outState.putParcelable("hotel", selectedHotel);
	}
	
	@Override
	boolean validate(){
		// Besides requiring non-empty fields, checkTimeOrder compares check-in with check-out. The
		// chain stops at the first failing check.
		return super.validate()&&checkNotEmpty(form_hotel_name)&&checkNotEmpty(form_hotel_checkin_time)&&checkNotEmpty(form_hotel_checkout_time)&&checkTimeOrder(form_hotel_checkin_time, form_hotel_checkout_time);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==0&&resultCode==RESULT_OK){
			selectedHotel=data.getParcelableExtra("result");
			// Views are injected only after the itinerary check in onCreate, so the field can
			// still be null here.
			if(form_hotel_name!=null){
				form_hotel_name.setText(selectedHotel.name);
			}
		}
	}

	@Override
	CreateItineraryTask createTask() throws ParseException {
		CreateHotel entity=new CreateHotel();
		// Both dates are parsed with the inherited dateFormat, and a ParseException passes to the
		// caller.
		entity.checkin_date=dateFormat.parse(form_hotel_checkin_time.getText().toString());
		entity.checkout_date=dateFormat.parse(form_hotel_checkout_time.getText().toString());
		entity.itinerary=String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
		// a known hotel is referenced by id, otherwise its details are sent inline
		if(selectedHotel.id!=null){
			// For example, id 42 becomes /info/api/place_api/hotel/42/.
			entity.hotel_name=String.format("/info/api/place_api/hotel/%d/", selectedHotel.id);
		}else{
			entity.hotel_name=selectedHotel.name;
			entity.hotel_lat=selectedHotel.lat;
			entity.hotel_lng=selectedHotel.lng;
			entity.hotel_phone=selectedHotel.phone;
			entity.hotel_addr=selectedHotel.addr;
		}
		return new CreateItineraryTask("POST", 
				"https://travel-planner.example/trip/api/trip_api/hotelstay/?version=1.4.1&platform=android", 
				entity, apiKey, username, Itinerary.HotelStay.class);
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.form_hotel_checkin_time:
		// Both date fields fall through to the same date picker.
		case R.id.form_hotel_checkout_time:
			pickDate(v);
			break;
		case R.id.form_hotel_name:
			// Passes the name typed so far as defaultText; the choice comes back under request
			// code 0.
			startActivityForResult(new Intent(this, HotelPickerActivity.class).putExtra("defaultText", ((TextView)v).getText().toString()), 0);
		}
	}

}
