package cc.ixraria.android_app.app.json;

/**
 * Result of Upload Avatar
 */
public class UploadAvatarResult extends JsonTypedObject {
    /**
     * Not marked nullable, unlike the avatar in UserProfile.
     */
    @JsonField public String avatar_url;
}
