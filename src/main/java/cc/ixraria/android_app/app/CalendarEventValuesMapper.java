/*
 * Maps each calendar event entry to the ContentValues row that onPerformSync has already built on
 * it, so the entries can be bulk-inserted as rows.
 */
package cc.ixraria.android_app.app;

import android.content.ContentValues;

class CalendarEventValuesMapper implements com.google.common.base.Function<CalendarSyncAdapter.CalendarEventEntry, ContentValues> {
	final CalendarSyncAdapter syncAdapter;
	
	CalendarEventValuesMapper(CalendarSyncAdapter syncAdapter) {
		this.syncAdapter = syncAdapter;
	}
	
	@Override
	public ContentValues apply(CalendarSyncAdapter.CalendarEventEntry input) {
		return input.values;
	}
}
