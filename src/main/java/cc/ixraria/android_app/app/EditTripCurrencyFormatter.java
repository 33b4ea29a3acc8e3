/*
 * Formats a currency as its name_cn followed by its name_en in parentheses, e.g. "A" and "B" give
 * "A (B)".
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Currency;

class EditTripCurrencyFormatter implements com.google.common.base.Function<Currency, String> {
	final EditTripActivity activity;
	
	EditTripCurrencyFormatter(EditTripActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public String apply(Currency object) {
		return String.format("%s (%s)", object.name_cn, object.name_en);
	}
}
