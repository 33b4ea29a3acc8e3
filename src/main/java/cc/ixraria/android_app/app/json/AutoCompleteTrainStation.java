/*
 * Holds one train-station autocomplete entry with only a display label.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompleteTrainStation extends JsonTypedObject {
	@JsonField
	public String label;
}
