/*
 * Currency dialog callback for the trip editor. The chosen position indexes currencyList.objects,
 * so the dialog items must follow that array's order. The chosen currency's name_cn is shown in
 * the cost field, the currency is stored on the activity, and it is also put on the activity's
 * intent under "currency".
 */
package cc.ixraria.android_app.app;

import android.view.View;

class EditTripCurrencyChoiceListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
	final EditTripActivity activity;
	
	EditTripCurrencyChoiceListener(EditTripActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "CurrencyChoose");
		activity.event_cost_currency.setText(activity.currencyList.objects[which].name_cn);
		activity.currency = activity.currencyList.objects[which];
		activity.getIntent().putExtra("currency", activity.currencyList.objects[which]);
	}
}
