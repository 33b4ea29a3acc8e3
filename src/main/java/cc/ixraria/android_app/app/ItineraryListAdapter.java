/*
 * The constructor fills the groups once from the static IxrariaApp.cachedItineraries, judging each
 * itinerary with EndDateNotBeforeFilter against the current time, and serves them to an expandable
 * list. reloadItineraries does not notify the view, so callers follow it with
 * notifyDataSetChanged. Child ids are itinerary ids and are declared stable. Start dates are
 * formatted in GMT+8 with patterns taken from string resources.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.Itinerary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * The cached itineraries in two groups: those not yet ended, then the ended ones, each in cache
 * order. The itinerary with id excludedId is left out (0 leaves none out).
 */
public class ItineraryListAdapter extends BaseExpandableListAdapter {

	/**
	 * Indexed by group position: 0 is not ended and 1 is ended, matching the order
	 * reloadItineraries adds them.
	 */
	static final String[] groupTitles = {"未结束的行程", "已结束的行程"};

	final Activity activity;
	final int excludedId;
	final ArrayList<ArrayList<Itinerary>> groups = new ArrayList<ArrayList<Itinerary>>();
	/**
	 * Built from R.string.event_date_format. SimpleDateFormat is not thread-safe, so it is used
	 * only from the UI-thread getChildView.
	 */
	final SimpleDateFormat dateFormat;
	/**
	 * A String.format pattern that receives the formatted start date as its only argument.
	 */
	final String startDateFormat;

	ItineraryListAdapter(Activity activity, int excludedId) {
		this.activity = activity;
		this.excludedId = excludedId;
		dateFormat = new SimpleDateFormat(activity.getString(R.string.event_date_format));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		startDateFormat = activity.getString(R.string.itinerary_start_date_format);
		reloadItineraries();
	}

	/**
	 * Rebuilds both groups from IxrariaApp.cachedItineraries.
	 */
	void reloadItineraries() {
		ArrayList<Itinerary> current = new ArrayList<Itinerary>();
		ArrayList<Itinerary> ended = new ArrayList<Itinerary>();
		// The filter takes the current time once, so every itinerary in one pass is judged against
		// the same instant.
		EndDateNotBeforeFilter notEnded = new EndDateNotBeforeFilter(System.currentTimeMillis());
		// cachedItineraries must be loaded before the adapter is built or reloaded; while it is
		// null this line throws NullPointerException.
		for (Itinerary itinerary : IxrariaApp.cachedItineraries.objects) {
			if (itinerary.id != excludedId) {
				if (notEnded.apply(itinerary))
					current.add(itinerary);
				else
					ended.add(itinerary);
			}
		}
		// The list is cleared and refilled in place, so it always holds exactly two groups, even
		// when one or both are empty.
		groups.clear();
		groups.add(current);
		groups.add(ended);
	}

	public Itinerary getItinerary(int groupPosition, int childPosition) {
		return groups.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItinerary(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Returns the itinerary id, so the stable-ids promise holds only while ids in the cache
		// are unique.
		return getItinerary(groupPosition, childPosition).id;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(groupTitles[groupPosition]);
		return convertView;
	}

	/**
	 * The row shows the itinerary's name (the flagged one under the main page's title) and its
	 * start date; its tag is a ChildViewHolder holding the itinerary.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
			// The holder is created only for a new view; recycled views keep theirs and get a new
			// itinerary and new texts below.
			convertView.setTag(new ChildViewHolder(convertView));
		}
		ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
		holder.itinerary = getItinerary(groupPosition, childPosition);
		holder.title.setText(holder.itinerary.flag ? activity.getString(R.string.title_fragment_itineray_detail) : holder.itinerary.description);
		// start_date is first formatted in GMT+8 by dateFormat, and that text is then placed into
		// the startDateFormat pattern.
		holder.startDate.setText(String.format(startDateFormat, dateFormat.format(holder.itinerary.start_date)));
		return convertView;
	}

	static class ChildViewHolder {
		/**
		 * Overwritten on every bind, so it always matches the row currently shown.
		 */
		Itinerary itinerary;
		TextView title;
		TextView startDate;

		ChildViewHolder(View view) {
			title = (TextView) view.findViewById(android.R.id.text1);
			startDate = (TextView) view.findViewById(android.R.id.text2);
		}
	}
}
