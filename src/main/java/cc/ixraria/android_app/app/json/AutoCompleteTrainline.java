/*
 * Holds one train-line autocomplete entry as a value and label pair.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompleteTrainline extends JsonTypedObject {
	@JsonField
	public String value;
	@JsonField
	public String label;
}
