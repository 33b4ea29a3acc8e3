/*
 * Request body that groups ids by item kind, flight, train, hotel, custom activity, car rental and
 * itinerary, for one bulk call; each array may be null.
 */
package cc.ixraria.android_app.app.json;

public class TripBulkOperationRequest extends JsonTypedObject {
    @JsonField @JsonNullable
    public int[] flighttrip;

    @JsonField @JsonNullable
    public int[] traintrip;

    @JsonField @JsonNullable
    public int[] hotelstay;

    @JsonField @JsonNullable
    public int[] customactivity;

    @JsonField @JsonNullable
    public int[] carrental;

    @JsonField @JsonNullable
    public int[] itinerary;
}
