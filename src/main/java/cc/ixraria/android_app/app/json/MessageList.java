/*
 * List of messages, each with its text, a creation time parsed in GMT+8 and an optional invitation
 * carrying a resource URI, a status and an optional sender avatar. A failure inside a nested
 * invitation is swallowed and leaves it null, while a failure in any required field stops the
 * parse.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class MessageList extends JsonTypedObject {
    @JsonField
    public Message[] objects;

    public static class Message extends JsonTypedObject {
        /**
         * Not annotated, so parsing and parceling both skip these constants.
         */
        public static int typeZero = 0;
        public static int typeOne = 1;
        public static int typeTwo = 2;
        public static int typeThree = 3;
        public static int typeFour = 4;
        @JsonField
        public String content;
        /**
         * The literal T separates date and time. SimpleDateFormat.parse ignores text after the
         * seconds, so a trailing fraction does not cause a failure.
         */
        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date create_time;
        @JsonField
        @JsonNullable
        public Invitation invitation;

        public static class Invitation extends JsonTypedObject {
            @JsonField
            public String resource_uri;
            @JsonField
            public String status;
            @JsonField
            @JsonNullable
            public SentUser sent_user;

            public static class SentUser extends JsonTypedObject {
                @JsonField
                public String avatar;
            }

            /**
             * Declares no fields, so parsing one reads no keys.
             */
            public static class Itinerary extends JsonTypedObject {
            }
        }
    }
}
