/*
 * Maps a user's profile record; avatar and nickname are marked nullable, while the other fields
 * are always expected.
 */
package cc.ixraria.android_app.app.json;

/**
 * User profile
 */
public class UserProfile extends JsonTypedObject {
    @JsonField public String resource_uri;
    @JsonField public String forward_addr;
    @JsonField public int train_notify_time;
    @JsonField public int flight_notify_time;
    @JsonField @JsonNullable public String avatar;
    @JsonField @JsonNullable public String nickname;
}
