/*
 * Holds a mail-check answer: a task id and a boolean result.
 */
package cc.ixraria.android_app.app.json;

public class CheckMailResult extends JsonTypedObject {
	@JsonField
	public String task_id;
	@JsonField
	public boolean result;
}
