package cc.ixraria.android_app.app.util;

import android.net.Uri;
import android.os.Build;

/**
 * Names of the system calendar provider, which CalendarSyncAdapter writes the itineraries to, and
 * the extra it hands back when a synced event is opened.
 */
public class IntentExtras {
    // The provider's column names and the event's end time zone date from API 14.
    public static boolean legacyCalendarApi = Build.VERSION.SDK_INT < 14;

    public static class Calendars {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");
        public static final String ACCOUNT_NAME = "account_name";
        public static final String ACCOUNT_TYPE = "account_type";
        public static final String CALENDAR_DISPLAY_NAME = "calendar_displayName";
        public static final String CALENDAR_COLOR = "calendar_color";
        public static final String CALENDAR_ACCESS_LEVEL = "calendar_access_level";
        public static final String VISIBLE = "visible";
    }

    public static class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/events");
        public static final String EVENT_END_TIMEZONE = "eventEndTimezone";
        public static final String CUSTOM_APP_PACKAGE = "customAppPackage";
        public static final String CUSTOM_APP_URI = "customAppUri";
        // The app's own sync columns: the itinerary id (on every API level) and the item's
        // resource_uri.
        public static final String ITINERARY_ID = "_sync_id";
        public static final String RESOURCE_URI = "sync_data1";
    }

    public static class ExtraKeys {
        // The extra of android.provider.calendar.action.HANDLE_CUSTOM_EVENT.
        public static final String CUSTOM_APP_URI = "customAppUri";
    }
}
