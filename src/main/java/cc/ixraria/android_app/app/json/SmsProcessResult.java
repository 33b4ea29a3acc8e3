/*
 * SMS processing result in which only the boolean result is required. The rest is nullable and
 * left at its default when missing.
 */
package cc.ixraria.android_app.app.json;

public class SmsProcessResult extends JsonTypedObject {

    public static class Station extends JsonTypedObject {
        @JsonField
        public int city_id;

        @JsonField
        public String city_name;

        @JsonField
        public String station_name;

        @JsonField
        public String train_id;
    }

    /**
     * Nullable primitive: keeps 0 when missing or null.
     */
    @JsonField
    @JsonNullable
    public int itinerary;

    @JsonField
    @JsonNullable
    public int traintrip;

    @JsonField
    @JsonNullable
    public String train_number;

    @JsonField
    @JsonNullable
    public String depart_station;


    /**
     * Each Station requires all four fields. If any element fails, the JSONException reaches this
     * nullable field and the whole array stays null.
     */
    @JsonField
    @JsonNullable
    public Station[] trainstation;

    @JsonField
    public boolean result;

    @JsonField
    @JsonNullable
    public String message;
}
