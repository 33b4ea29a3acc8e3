/*
 * Loads the currency list and stores it in the detail activity's currencies field.
 */
package cc.ixraria.android_app.app;

import android.content.Context;

import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.task.CurrencyListTask;

class CurrencyLoadTask extends CurrencyListTask {
    final ItineraryCostDetailActivity activity;

    CurrencyLoadTask(ItineraryCostDetailActivity owner, Context context) {
        super(context);
        activity = owner;
    }

    @Override
    protected void onPostExecute(CurrencyList list) {
        applyCurrencies(list);
    }

    protected void applyCurrencies(CurrencyList list) {
        // On a null result, any previously stored list is kept.
        if (list != null) activity.currencies = list;
    }
}
