package cc.ixraria.android_app.app;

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
        // -1 is RESULT_OK; name and email are read from the clicked row's views, not from adapter
        // data.
        this.activity.setResult(-1, new Intent().putExtra("name", ((TextView) view.findViewById(R.id.name)).getText().toString()).putExtra("email", ((TextView) view.findViewById(R.id.address)).getText().toString()));
        this.activity.finish();
    }
}
