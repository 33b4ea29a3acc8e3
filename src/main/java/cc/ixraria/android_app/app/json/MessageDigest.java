/*
 * Reads one required integer total; a fractional JSON value is truncated to an int.
 */
package cc.ixraria.android_app.app.json;

public class MessageDigest extends JsonTypedObject {
    @JsonField
    public int total;
}
