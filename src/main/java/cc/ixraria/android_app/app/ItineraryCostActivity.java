/*
 * Lists the costs of one cached itinerary: first its sub-itineraries (hotel stays, car rentals,
 * custom activities, flights, trains), then extra costs stored as JSON in the "itinerary_cost"
 * preferences under the itinerary id. addCost opens ItineraryCostDetailActivity, and
 * onActivityResult either updates a sub-itinerary's price and currency or adds or replaces an
 * extra cost. It then sets dataChanged, so onResume refreshes the list. CostTotalTask recomputes
 * the total on each resume and after a deletion.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Currency;
import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;

public class ItineraryCostActivity extends SuperActivity {
	/**
	 * Filled from the intent extras by ViewInjector.injectActivity before any lookup uses it.
	 */
	@RequiredExtra
	int itineraryId;

	@InjectView
	Toolbar toolbar;

	@InjectView
	ListView list;

	@InjectView
	TextView total_price;

	SharedPreferences costPreferences;

	Itinerary itinerary;
	CostAdapter adapter;

	/**
	 * Set by onActivityResult so that the following onResume tells the adapter to redraw.
	 */
	boolean dataChanged = false;

	OtherCostList otherCosts;

	CurrencyList currencyList;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itinerary_cost);
		ViewInjector.injectActivity(this);
		setupToolbar(toolbar);

		// If loadItinerariesFailed returns true, the activity closes before touching any state.
		if (loadItinerariesFailed()) {
			finish();
			return;
		}

		// An id that is not in the app-wide cache closes the activity, because the adapter cannot
		// be built without an itinerary.
		itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
		if (itinerary == null) {
			finish();
			return;
		}

		costPreferences = getSharedPreferences("itinerary_cost", MODE_PRIVATE);
		try {
			// Keyed by the id as a string, so id 42 reads key "42"; the default JSON yields an
			// empty objects array, meaning no extra costs.
			otherCosts = JsonTypedObject.fromJson(costPreferences.getString(String.valueOf(itineraryId),
					"{\"objects\":[]}"), OtherCostList.class);
		} catch (JSONException e) {
			IxrariaApp.reportError(this, e);
			// A corrupt entry is removed, so the next load starts from an empty list instead of
			// failing again.
			costPreferences.edit().remove(String.valueOf(itineraryId)).
					apply();
			otherCosts = new OtherCostList();
			otherCosts.objects = new OtherCostList.OtherCost[0];
		}


		// The adapter's constructor reads itinerary and otherCosts, so it must come after both are
		// set.
		list.setAdapter(adapter = new CostAdapter());
	}

	/**
	 * Choice 0 runs the given listener; every other choice is ignored.
	 */
	public void handleChoice(int position, View.OnClickListener listener, int which) {
		if (which == 0) listener.onClick(null);
	}

	/**
	 * Choice 0 edits through the listener; choice 1 reloads the stored list, nulls the entry and
	 * drops the nulls, so for [a, b, c] and position 1 the saved list is [a, c]. Position indexes
	 * otherCosts.objects, not the list row.
	 */
	public void deleteOtherCost(final int position, View.OnClickListener listener, int which) {
		if (which == 0) listener.onClick(null);

		if (which == 1) {
			SharedPreferences preferences = getSharedPreferences("itinerary_cost", MODE_PRIVATE);
			try {
				otherCosts = JsonTypedObject.fromJson(
						preferences.getString(String.valueOf(itineraryId), "{\"objects\":[]}"),
						OtherCostList.class);
				otherCosts.objects[position] = null;
				otherCosts.objects = com.google.common.collect.Iterables.toArray(com.google.common.collect.Iterables.filter(Arrays.asList(otherCosts.objects), new CostNonNullPredicate(this)),
								OtherCostList.OtherCost.class);
				preferences.edit().putString(String.valueOf(itineraryId), otherCosts.toString()).apply();
				adapter.notifyDataSetChanged();
				new CostTotalTask(this, this).execute();
			} catch (JSONException e) {
				IxrariaApp.reportError(this, e);
				preferences.edit().remove(String.valueOf(itineraryId)).apply();
			}
		}
	}

	public void addCost(View view) {
		// Request code 0 is the one onActivityResult accepts.
		startActivityForResult(new Intent(this, ItineraryCostDetailActivity.class)
				.putExtra("time", new Date()).putExtra("color", R.color.main_theme).putExtra("itinerary_id", itineraryId),
				0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());

		if (dataChanged) adapter.notifyDataSetChanged();

		if (itinerary == null) {
			itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
		}
		// The total is recomputed on every resume so it picks up edits made in the detail screen.
		new CostTotalTask(this, this).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-null resource_uri means a sub-itinerary was edited; without one, the result is an
		// extra cost.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String uri = data.getStringExtra("resource_uri");
			double cost = data.getDoubleExtra("cost", 0);
			Currency currency = data.getParcelableExtra("currency");
			int id = data.getIntExtra("itinerary_id", 0);

			if (uri != null) {
				itinerary = IxrariaApp.cachedItineraries.findItinerary(id);
				// Iterables.find throws NoSuchElementException if no sub-itinerary of the returned
				// itinerary has this URI.
				Itinerary.SubItinerary subItinerary = com.google.common.collect.Iterables.find(itinerary.getAllSubItineraries(),
						new ItinerarySameUriPredicate(this, uri));
				subItinerary.total_price = cost;
				if (currency != null) subItinerary.currency = currency;

				// The refresh runs on a separate thread rather than the UI thread.
				new Thread(new CostRefreshRunnable(this)).start();
			} else {
				SharedPreferences sharedPreferences = getSharedPreferences("itinerary_cost", MODE_PRIVATE);
				try {
					otherCosts = JsonTypedObject.fromJson(sharedPreferences.getString(String
									.valueOf(itineraryId), "{\"objects\":[]}"),
							OtherCostList.class);
					// localId -1 means a new cost to append; any other value is the index of the
					// stored entry to overwrite. Both branches need a non-null currency because
					// name_en is read.
					int localId = data.getIntExtra("localId", -1);
					if (localId != -1) {
						otherCosts.objects[localId].currency = currency.name_en;
						otherCosts.objects[localId].price = cost;
						otherCosts.objects[localId].note = data.getStringExtra("note");
						otherCosts.objects[localId].time = data.getLongExtra("time", 0);
						otherCosts.objects[localId].title = data.getStringExtra("title");
					} else {
						// Grows the array by one slot, which the lines below fill with a new
						// entry.
						otherCosts.objects = Arrays.copyOf(otherCosts.objects, otherCosts.objects.length + 1);
						otherCosts.objects[otherCosts.objects.length - 1] = new OtherCostList.OtherCost();
						otherCosts.objects[otherCosts.objects.length - 1].currency = currency.name_en;
						otherCosts.objects[otherCosts.objects.length - 1].price = cost;
						otherCosts.objects[otherCosts.objects.length - 1].note = data.getStringExtra("note");
						otherCosts.objects[otherCosts.objects.length - 1].time = data.getLongExtra("time", 0);
						otherCosts.objects[otherCosts.objects.length - 1].title = data.getStringExtra("title");
					}

					// Written under the id from the result but read under itineraryId; the two
					// keys match only when the detail screen returns the id it was given.
					sharedPreferences.edit().putString(String.valueOf(id), otherCosts.toString()).apply();
				} catch (JSONException e) {
					IxrariaApp.reportError(this, e);
					sharedPreferences.edit().remove(String.valueOf(itineraryId)).apply();
				}
			}

			dataChanged = true;
		}
	}

	/**
	 * Filled by ViewInjector.inflateView and stored as the row's tag, which getView reads back
	 * when a row is reused.
	 */
	static class ViewHolder {
		@InjectView
		ImageView icon;

		@InjectView
		TextView title;

		@InjectView
		TextView description;

		@InjectView
		TextView cost;
	}

	/**
	 * Row order is all sub-itineraries, then the extra costs: with 2 sub-itineraries and 3 costs,
	 * getCount is 5 and row 3 shows otherCosts.objects[1].
	 */
	class CostAdapter extends BaseAdapter {
		final ItineraryCostActivity activity = ItineraryCostActivity.this;

		ArrayList<Itinerary.SubItinerary> subItineraries = new ArrayList<Itinerary.SubItinerary>();

		String[] actionLabels = null;

		CostAdapter() {
			actionLabels = getResources().getStringArray(R.array.edit_or_delete);
			loadSubItineraries();
			registerDataSetObserver(new CostAdapterObserver(this, ItineraryCostActivity.this));
		}

		/**
		 * The fixed order keeps rows of the same type next to each other, which the icon rule in
		 * getView relies on.
		 */
		void loadSubItineraries() {
			addSubItineraries(itinerary.hotelstay);
			addSubItineraries(itinerary.carrental);
			addSubItineraries(itinerary.customactivity);
			addSubItineraries(itinerary.flighttrip);
			addSubItineraries(itinerary.traintrip);
		}

		void addSubItineraries(Itinerary.SubItinerary[] array) {
			// Collections.addAll throws on a null array, so each of these itinerary arrays must be
			// non-null.
			Collections.addAll(subItineraries, array);
		}

		@Override
		public int getCount() {
			return subItineraries.size() + otherCosts.objects.length;
		}

		@Override
		public Object getItem(int position) {
			// Valid only for rows below subItineraries.size(); an extra-cost row throws
			// IndexOutOfBoundsException here.
			return getSubItinerary(position);
		}

		public Itinerary.SubItinerary getSubItinerary(int position) {
			return subItineraries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = ViewInjector.inflateView(ItineraryCostActivity.this, parent,
					R.layout.activity_itinerary_cost_item, new ViewHolder());

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			if (position < subItineraries.size()) {
				Itinerary.SubItinerary sub = subItineraries.get(position);
				// the icon is only shown on the first row of each type
				viewHolder.icon.setVisibility(position == 0 || !getSubItinerary(position - 1).getTypeName()
						.equals(sub.getTypeName()) ? View.VISIBLE : View.INVISIBLE);
				viewHolder.icon.setImageResource(sub.getEventIcon());
				viewHolder.title.setText(sub.getName());
				viewHolder.description.setText(sub.getSummary());
				viewHolder.description.setVisibility(TextUtils.isEmpty(viewHolder.description.getText()) ? View
						.GONE : View.VISIBLE);

				// A missing price shows as 0.00 and a missing currency falls back to the default
				// one, so a price of 12.5 prints as "12.50" followed by the currency's English
				// name.
				double cost = sub.total_price != null ? sub.total_price : 0;
				Currency currency = sub.currency != null ? sub.currency : ApiHelper.defaultCurrency;
				viewHolder.cost.setText(String.format("%.2f %s", cost, currency.name_en));

				CostDetailClickListener clickListener = new CostDetailClickListener(this, sub, cost, currency);
				convertView.setOnClickListener(clickListener);

				convertView.setOnLongClickListener(new CostLongClickListener(this, position, clickListener));
			} else {
				// Offsets past the sub-itinerary rows index into the extra costs, and only the
				// first extra row shows the icon.
				OtherCostList.OtherCost cost = otherCosts.objects[position - subItineraries.size()];
				viewHolder.icon.setVisibility(position == subItineraries.size() ? View.VISIBLE : View
						.INVISIBLE);
				viewHolder.icon.setImageResource(R.drawable.ic_otherspending);

				viewHolder.title.setText(cost.title);
				viewHolder.description.setText(cost.note);
				viewHolder.cost.setText(String.format("%.2f %s", cost.price, cost.currency));

				OtherCostClickListener c = new OtherCostClickListener(this, position, cost);
				convertView.setOnClickListener(c);

				convertView.setOnLongClickListener(new OtherCostLongClickListener(this, position, c));
			}

			return convertView;
		}
	}

	/**
	 * Serializes to the same {"objects":[...]} shape used as the default when nothing is stored.
	 */
	public static class OtherCostList extends JsonTypedObject {
		@JsonField
		public OtherCost[] objects;

		public static class OtherCost extends JsonTypedObject {

			@JsonField
			public double price;

			@JsonField
			public String note;

			@JsonField
			public long time;

			@JsonField
			public String title;

			/**
			 * Starts as the default currency's English name; the field may also be null in stored
			 * JSON.
			 */
			@JsonField
			@JsonNullable
			public String currency = ApiHelper.defaultCurrency.name_en;
		}
	}

}
