/*
 * Orders widget schedule entries by their time field, ascending, using that field's own compareTo.
 */
package cc.ixraria.android_app.app;

import java.util.Comparator;

class ItemKeyComparator implements Comparator {

	final MainWidgetListViewService.ItineraryListFactory factory;

	ItemKeyComparator(MainWidgetListViewService.ItineraryListFactory factory) {
		this.factory = factory;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Because this is a raw Comparator taking Object, any element that is not a ScheduleEntry
		// makes this cast throw ClassCastException.
		return compareItems((MainWidgetListViewService.ItineraryListFactory.ScheduleEntry) lhs,
				(MainWidgetListViewService.ItineraryListFactory.ScheduleEntry) rhs);
	}

	public int compareItems(MainWidgetListViewService.ItineraryListFactory.ScheduleEntry lhs,
			MainWidgetListViewService.ItineraryListFactory.ScheduleEntry rhs) {
		return lhs.time.compareTo(rhs.time);
	}

}
