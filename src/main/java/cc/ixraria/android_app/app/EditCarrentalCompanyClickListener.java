/*
 * Dialog list callback for the car rental form: it logs a CarCompanyClick event, then uses the
 * chosen position as an index into the activity's companies array and fills the company name
 * field.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class EditCarrentalCompanyClickListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
	final EditCarrentalActivity activity;
	
	EditCarrentalCompanyClickListener(EditCarrentalActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "CarCompanyClick");
		activity.form_company_name.setText(activity.companies[which]);
	}
}
