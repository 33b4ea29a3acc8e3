/*
 * Guava function that turns one train passenger into a display string. It hands the passenger's
 * name, car number, seat number and seat type to the activity's buildSeatInfo.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class PassengerFormatter implements com.google.common.base.Function<Itinerary.TrainTrip.Passenger, String> {
    final EventDetailActivity activity;

    PassengerFormatter(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public String apply(Itinerary.TrainTrip.Passenger input) {
        return activity.buildSeatInfo(input.name,
                input.car_number, input.seat_number, input.seat_type);
    }
}
