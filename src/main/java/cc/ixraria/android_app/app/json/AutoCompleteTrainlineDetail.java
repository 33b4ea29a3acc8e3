/*
 * Declares a typed JSON object with no mapped fields of its own.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompleteTrainlineDetail extends JsonTypedObject {
}
