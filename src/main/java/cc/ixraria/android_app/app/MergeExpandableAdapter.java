/*
 * Itinerary list adapter for merging. It paints a child row in the highlight colour when its
 * itinerary is the merge target or one of the selected ids, and clears the colour otherwise.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

class MergeExpandableAdapter extends ItineraryListAdapter {

	final MergeItineraryActivity mergeActivity;
	final int highlightColor;

	MergeExpandableAdapter(MergeItineraryActivity act, Activity ctx,
	                       int excludedId, int color) {
		super(ctx, excludedId);
		mergeActivity = act;
		highlightColor = color;
	}

	@Override
	public View getChildView(int groupPosition,
	                         int childPosition,
	                         boolean isLastChild,
	                         View convertView,
	                         ViewGroup parent) {
		final View view = super.getChildView(groupPosition, childPosition,
				isLastChild, convertView, parent);
		// highlight the selected itinerary
		final int id = ((ItineraryListAdapter.ChildViewHolder) view.getTag()).itinerary.id;
		// The reset to 0 (transparent) matters because row views are recycled, and a reused view
		// would otherwise keep the previous row's highlight.
		view.setBackgroundColor(((id == mergeActivity.toId) ||
		                         (mergeActivity.selectedIds.contains(Integer.valueOf(id))))
			? highlightColor : 0);
		return view;
	}
}
