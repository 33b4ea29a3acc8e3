/*
 * Wraps the results array; each JSON object in it is parsed into one GooglePlace.
 */
package cc.ixraria.android_app.app.json;

public class GooglePlaceResponse extends JsonTypedObject {
    @JsonField
    public GooglePlace[] results;
}
