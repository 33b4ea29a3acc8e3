/*
 * Reads one required status string; a response without it throws JSONException.
 */
package cc.ixraria.android_app.app.json;

public class ItineraryInviteResponse extends JsonTypedObject {
    @JsonField
    public String status;
}
