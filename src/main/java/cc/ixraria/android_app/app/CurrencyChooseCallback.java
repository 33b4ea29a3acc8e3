/*
 * Applies a currency picked from a dialog: logs the choice to analytics, shows its name_cn in the
 * form, and stores it on the activity and in the activity's intent extras.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class CurrencyChooseCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
    final ItineraryCostDetailActivity activity;

    CurrencyChooseCallback(ItineraryCostDetailActivity owner) {
        activity = owner;
    }

    @Override
    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView,
                               int which, CharSequence text) {
        com.umeng.analytics.MobclickAgent.onEvent(activity, "CostCurrencyChoose");
        // which indexes currencies.objects directly, so the dialog items must be in that array's
        // order.
        activity.form_currency.setText(activity.currencies.objects[which].name_cn);
        activity.currency = activity.currencies.objects[which];
        activity.getIntent().putExtra("currency", activity.currencies.objects[which]);
    }
}
