/*
 * Scan status with fail and success counters and optional result, status, count and data. The data
 * field turns each object in a JSON array into a row of name/value pairs.
 */
package cc.ixraria.android_app.app.json;

public class ScanMailStatus extends JsonTypedObject {
    @JsonField
    @JsonNullable
    public Boolean result = null;

    @JsonField
    public int fail;

    @JsonField
    @JsonNullable
    public String status;

    @JsonField
    public int success;

    @JsonField
    @JsonNullable
    public Integer count;

    /**
     * For [{"a":"x","b":"y"}], data[0] holds two pairs in keys() order; values are kept raw, not
     * checked as String.
     */
    @JsonField
    @JsonNullable
    public NamedValue<String> data[][];
}
