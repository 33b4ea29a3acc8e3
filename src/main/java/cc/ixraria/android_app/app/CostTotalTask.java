/*
 * Once the currency list has loaded, stores it on the activity. It then sums all sub-itinerary
 * prices and other costs into one converted total, shown with two decimals.
 */
package cc.ixraria.android_app.app;

import android.content.Context;

import cc.ixraria.android_app.app.json.Currency;
import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.task.CurrencyListTask;

class CostTotalTask extends CurrencyListTask {
    final ItineraryCostActivity activity;

    CostTotalTask(ItineraryCostActivity owner, Context context) {
        super(context);
        activity = owner;
    }

    @Override
    protected void onPostExecute(CurrencyList list) {
        showTotal(list);
    }

    protected void showTotal(CurrencyList list) {
        // A null list, such as one from a failed load, leaves both currencyList and the shown
        // total unchanged.
        if (list != null) {
            activity.currencyList = list;

            double total = 0;
            double price;

            for (Itinerary.SubItinerary sub :
                    activity.itinerary.getAllSubItineraries()) {
                // A missing price counts as 0 and a missing currency as rate 1. For example, 200
                // at rate_to_rmb 650 gives 200 * 6.5 = 1300.
                price = sub.total_price != null ? sub.total_price : 0;
                price *= sub.currency != null ? sub.currency.rate_to_rmb / 100. : 1;
                total += price;
            }

            for (ItineraryCostActivity.OtherCostList.OtherCost cost :
                    activity.otherCosts.objects) {
                Currency currency = activity.currencyList.findByNameEn(cost.currency);
                if (currency != null) {
                    price = cost.price;
                    total += price * currency.rate_to_rmb / 100;
                } else {
                    // An unknown currency name adds the raw price unconverted and reports the name
                    // to analytics.
                    total += cost.price;
                    com.umeng.analytics.MobclickAgent.reportError(IxrariaApp.instance, "cot.currency '" + cost.currency + "' is not supported\n");
                }
            }

            activity.total_price.setText(String.format("%.2f", total));
        }
    }
}
