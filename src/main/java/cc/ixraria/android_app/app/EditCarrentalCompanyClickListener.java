package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Logs a click event, then fills the company field. which must index activity.companies.
 */
class EditCarrentalCompanyClickListener implements com.a.a.c_2.c_3 {
	final EditCarrentalActivity activity;
	
	EditCarrentalCompanyClickListener(EditCarrentalActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "CarCompanyClick");
		activity.form_company_name.setText(activity.companies[which]);
	}
}
