/*
 * Turns a currency into the label "name_cn (name_en)"; for example, names "X" and "USD" give "X
 * (USD)". A null currency would throw.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Currency;

class CurrencyToStringFunction implements com.google.common.base.Function<Currency, String> {
    final ItineraryCostDetailActivity activity;

    CurrencyToStringFunction(ItineraryCostDetailActivity owner) {
        activity = owner;
    }

    @Override
    public String apply(Currency currency) {
        return String.format("%s (%s)", currency.name_cn, currency.name_en);
    }
}
