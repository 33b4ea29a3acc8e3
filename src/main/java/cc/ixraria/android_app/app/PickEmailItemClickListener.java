/*
 * Returns the tapped contact to the calling screen: it reads the name and address from the row,
 * sets them as RESULT_OK extras "name" and "email", and closes PickEmailActivity.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class PickEmailItemClickListener implements AdapterView.OnItemClickListener {
    final PickEmailActivity activity;

    PickEmailItemClickListener(PickEmailActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Name and email are read from the clicked row's views, not from adapter
        // data.
        this.activity.setResult(Activity.RESULT_OK, new Intent().putExtra("name", ((TextView) view.findViewById(R.id.name)).getText().toString()).putExtra("email", ((TextView) view.findViewById(R.id.address)).getText().toString()));
        // finish must come after setResult; a result set after finish would not reach the caller.
        // The row layout must contain TextViews with the ids name and address, or findViewById
        // returns null and the click throws.
        this.activity.finish();
    }
}
