/*
 * Runs the inherited currency list load and passes the result to setCurrencyList. That method
 * assigns it to the activity field which the currency dialog callback indexes by position.
 */
package cc.ixraria.android_app.app;

import android.content.Context;

import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.task.CurrencyListTask;

/**
 * Stores the loaded list on the activity.
 */
class EditTripCurrencyLoadTask extends CurrencyListTask {
	final EditTripActivity activity;
	
	EditTripCurrencyLoadTask(EditTripActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}
	
	@Override
	protected void onPostExecute(CurrencyList result) {
		setCurrencyList(result);
	}
	
	protected void setCurrencyList(CurrencyList currencyList) {
		activity.currencyList = currencyList;
	}
}
