/*
 * Dialog fragment offering the ways to create an itinerary event. Each button dismisses the dialog
 * and then starts the SMS picker directly or asks the host Listener to launch an editor or add an
 * itinerary. The itinerary id is passed through the fragment arguments and looked up in the app's
 * itinerary cache when the dialog is built.
 */
package cc.ixraria.android_app.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;

public class CreateDialogFragment extends DialogFragment implements
		View.OnClickListener {

	Listener listener;

	@InjectView
	View itinerary_add_button, itinerary_add_divider;

	Itinerary itinerary;

	/**
	 * The id is stored in the arguments, which a fragment keeps when the system recreates it.
	 */
	public static CreateDialogFragment newInstance(int itineraryId) {
		CreateDialogFragment result = new CreateDialogFragment();
		Bundle args = new Bundle();
		args.putInt("itineraryId", itineraryId);
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the frame and uses the platform Material dialog theme.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_create_dialog, null);
		ViewInjector.injectFragment(this, view);

		int itineraryId = getArguments().getInt("itineraryId");

		// The itinerary is read from the cache at build time. Its flag alone decides whether the
		// add-itinerary button and its divider are shown.
		itinerary = IxrariaApp.cachedItineraries
				.findItinerary(itineraryId);

		itinerary_add_button.setVisibility(itinerary.flag ? View.VISIBLE : View.GONE);
		itinerary_add_divider.setVisibility(itinerary.flag ? View.VISIBLE : View.GONE);
		itinerary_add_button.setOnClickListener(this);

		view.findViewById(R.id.home_add_cancel).setOnClickListener(this);
		view.findViewById(R.id.new_event_carrental).setOnClickListener(this);
		view.findViewById(R.id.new_event_custom).setOnClickListener(this);
		view.findViewById(R.id.new_event_flight).setOnClickListener(this);
		view.findViewById(R.id.new_event_hotel).setOnClickListener(this);
		view.findViewById(R.id.new_event_sms).setOnClickListener(this);
		view.findViewById(R.id.new_event_train).setOnClickListener(this);
		view.findViewById(R.id.new_event_transit).setOnClickListener(this);

		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onClick(View view) {
		// The dialog is dismissed first, so any button closes it; the cancel button does nothing
		// else.
		dismiss();
		switch (view.getId()) {
		case R.id.new_event_sms:
			// The SMS picker is started directly, with the itinerary id boxed as an Integer, or
			// null when there is no itinerary.
			startActivity(new Intent(getActivity(), PickSMSActivity.class)
					.putExtra("itinerary", itinerary == null ? null
							: (Integer) itinerary.id));
			break;
		case R.id.new_event_flight:
			// Every case from here on goes through listener, so setListener must be called before
			// any of these buttons can be clicked.
			listener.launchActivity(CreateFlightActivity.class);
			break;
		case R.id.new_event_train:
			listener.launchActivity(CreateTrainActivity.class);
			break;
		case R.id.new_event_carrental:
			listener.launchActivity(EditCarrentalActivity.class);
			break;
		case R.id.new_event_hotel:
			listener.launchActivity(CreateHotelActivity.class);
			break;
		case R.id.new_event_custom:
			listener.launchActivity(EditCustomActivity.class);
			break;
		case R.id.itinerary_add_button:
			listener.onAddItinerary();
			break;
		}
	}

	public interface Listener {
		void launchActivity(Class<?> clazz);
		void onAddItinerary();
	}

	/**
	 * Returns this so it can be chained after newInstance.
	 */
	public CreateDialogFragment setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

}
