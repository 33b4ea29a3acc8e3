/*
 * Flight status response with a required error_code and an optional array of flights. Each
 * flight's times are parsed from text with a minute-precision pattern read in GMT+8. Departure and
 * arrival codes, gate, status and baggage claim are all required strings. Actual and expected
 * times may be missing.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class JuheFlightStatusResult extends JsonTypedObject {
    @JsonField
    public int error_code;
    @JsonField
    @JsonNullable
    public JuheFlight[] result;

    public static class JuheFlight extends JsonTypedObject {
        @JsonField
        public String ArrCode;

        /**
         * The quoted space matches one literal space between date and time; a string that fails to
         * parse throws RuntimeException because this field is required.
         */
        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        public Date ArrTime;

        @JsonField
        public String BoardingGate;

        @JsonField
        public String DepCode;

        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        public Date DepTime;

        @JsonField
        public String status;

        @JsonField
        public String bagClaim;

        /**
         * Nullable, so a missing key, a null or an unparseable string all leave this time null.
         */
        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date Dactual;

        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date Aactual;

        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date Dexpected;

        @JsonField(format = "yyyy-MM-dd' 'HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date Aexpected;
    }
}
