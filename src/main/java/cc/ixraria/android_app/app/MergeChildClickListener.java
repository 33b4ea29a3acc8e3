/*
 * Toggles which itineraries are chosen for a merge when a child row is tapped, keeping the choice
 * in the activity's selectedIds.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.ExpandableListView;

class MergeChildClickListener implements android.widget.ExpandableListView.OnChildClickListener {

	final MergeItineraryActivity activity;
	final ItineraryListAdapter adapter;

	MergeChildClickListener(MergeItineraryActivity act, ItineraryListAdapter a) {
		activity = act;
		adapter = a;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent,
	                            View v,
	                            int groupPosition,
	                            int childPosition,
	                            long id) {
		// The tapped row's itinerary comes from the view holder stored as the view's tag.
		final int clickedId = ((ItineraryListAdapter.ChildViewHolder) v.getTag())
			.itinerary.id;
		// select or deselect the clicked itinerary
		if (clickedId != activity.toId) {
			if (activity.selectedIds.contains(clickedId))
				activity.selectedIds.remove(clickedId);
			else
				activity.selectedIds.add(clickedId);
			// Redrawing the list lets the adapter repaint each row's highlight from the updated
			// selection.
			adapter.notifyDataSetChanged();
		}
		// Returning true marks the click as handled.
		return true;
	}

}
