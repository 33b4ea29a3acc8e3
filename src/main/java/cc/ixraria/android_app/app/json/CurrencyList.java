/*
 * Holds the currency array and its last update time.
 */
package cc.ixraria.android_app.app.json;

public class CurrencyList extends JsonTypedObject {
	public @JsonField Currency[] objects;
	public @JsonField @JsonNullable long last_update_time;

	/**
	 * Scans objects in order and returns the first currency whose name_en exactly equals name,
	 * with case counting, or null when none matches.
	 */
	public Currency findByNameEn(String name) {
		for (Currency currency : objects) {
			if (currency.name_en.equals(name)) {
				return currency;
			}
		}
		return null;
	}
}
