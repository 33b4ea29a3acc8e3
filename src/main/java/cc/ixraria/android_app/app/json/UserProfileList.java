package cc.ixraria.android_app.app.json;

/**
 * List wrapper of user profiles
 */
public class UserProfileList extends JsonTypedObject {
    /**
     * Not marked nullable, unlike the id arrays in TripBulkOperationRequest.
     */
    @JsonField public UserProfile[] objects;
}
