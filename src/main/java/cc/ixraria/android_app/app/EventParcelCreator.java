/*
 * Rebuilds ItineraryDetailFragment.Event objects from a Parcel for Android's Parcelable mechanism.
 * createFromParcel and newArray delegate to readEvent and newEventArray. readEvent reads the
 * fields in a fixed order, which must match the order in which an Event is written.
 */
package cc.ixraria.android_app.app;

import android.os.Parcel;
import android.os.Parcelable;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

import java.util.Date;

final class EventParcelCreator implements Parcelable.Creator<ItineraryDetailFragment.Event> {

    @Override
    public ItineraryDetailFragment.Event createFromParcel(Parcel source) {
        return readEvent(source);
    }

    @Override
    public ItineraryDetailFragment.Event[] newArray(int size) {
        return newEventArray(size);
    }

    public ItineraryDetailFragment.Event[] newEventArray(int size) {
        return new ItineraryDetailFragment.Event[size];
    }

    public ItineraryDetailFragment.Event readEvent(Parcel source) {
        // Read order: type, parent sub-itinerary, time, four strings, group index, then a location
        // flag.
        int type = source.readInt();
        Itinerary.SubItinerary parent = source.readParcelable(Itinerary.SubItinerary.class.getClassLoader());
        // The time arrives as a millisecond long and is wrapped in a new Date.
        Date time = new Date(source.readLong());
        String title = source.readString();
        String description = source.readString();
        String station_code = source.readString();
        String name = source.readString();
        ItineraryDetailFragment.Event event = new ItineraryDetailFragment.Event(type, parent, time, title, description, station_code, name);
        event.groupIndex = source.readInt();
        // A flag of 1 means a Point follows. Any other value leaves location unset, and nothing
        // more is read.
        boolean has_location = (source.readInt() == 1);
        if (has_location) {
            event.location = source.readParcelable(Point.class.getClassLoader());
        }
        return event;
    }
}
