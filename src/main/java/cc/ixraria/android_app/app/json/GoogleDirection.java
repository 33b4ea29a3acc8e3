/*
 * Typed model of a directions response: routes hold legs, legs hold steps, and a step may carry
 * transit details. JsonTypedObject.fromJson fills it by matching each field name to a JSON key of
 * the same name, recursing into nested objects and arrays. Every field is required except
 * departure_time and transit_details. A missing or null required key throws JSONException and
 * aborts the whole parse.
 */
package cc.ixraria.android_app.app.json;

public class GoogleDirection extends JsonTypedObject {
    @JsonField
    public Route[] routes;

    public static class Route extends JsonTypedObject {
        @JsonField
        public Leg[] legs;

        public static class Leg extends JsonTypedObject {
            /**
             * Nullable, so when the key is missing or null the field is left null and the rest of
             * the leg still parses.
             */
            @JsonField
            @JsonNullable
            public TimeInfo departure_time;
            @JsonField
            public Point end_location;
            @JsonField
            public Point start_location;
            @JsonField
            public Step[] steps;
            @JsonField
            public Value distance;
            @JsonField
            public Value duration;

            public static class Step extends JsonTypedObject {
                @JsonField
                public String travel_mode;
                @JsonField
                public Point start_location;
                @JsonField
                public Point end_location;
                /**
                 * Left null for steps without this key. A present object that fails to parse, for
                 * example one lacking headsign, is also swallowed here and leaves the field null.
                 */
                @JsonField
                @JsonNullable
                public TransitDetail transit_details;
                @JsonField
                public Value distance;
                @JsonField
                public Value duration;
                /**
                 * Holds the encoded points string as text; nothing here decodes it.
                 */
                @JsonField
                public Polyline polyline;
                @JsonField
                public String html_instructions;

                public static class Polyline extends JsonTypedObject {
                    @JsonField
                    public String points;
                }

                public static class TransitDetail extends JsonTypedObject {
                    @JsonField
                    public Stop arrival_stop;
                    @JsonField
                    public Stop departure_stop;
                    @JsonField
                    public String headsign;
                    @JsonField
                    public Line line;
                    /**
                     * A JSON number is narrowed with intValue, so 3.0 arrives as 3.
                     */
                    @JsonField
                    public int num_stops;

                    public static class Stop extends JsonTypedObject {
                        @JsonField
                        public String name;
                    }

                    public static class Line extends JsonTypedObject {
                        @JsonField
                        public String short_name;
                        @JsonField
                        public Vehicle vehicle;

                        public static class Vehicle extends JsonTypedObject {
                            @JsonField
                            public String type;
                        }
                    }
                }
            }

            /**
             * Only the numeric value key is read; any other keys in the same JSON object are
             * ignored because populateFields reads annotated fields alone.
             */
            public static class Value extends JsonTypedObject {
                @JsonField
                public int value;
            }

            public static class TimeInfo extends JsonTypedObject {
                @JsonField
                public String text;
            }
        }

        /**
         * Declares no fields, so parsing one reads no keys and only the load hooks run.
         */
        public static class Bound extends JsonTypedObject {
        }
    }
}
