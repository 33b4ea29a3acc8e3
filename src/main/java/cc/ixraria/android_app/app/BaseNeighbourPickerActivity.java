/*
 * Abstract base that, while the search result area is shown, replaces the auto-complete list with
 * a grid of nine preset options. setUpResultFrame inflates the picker on first use, wires each
 * option to this activity and hides auto_complete. tearDownResultFrame removes it and shows the
 * list again. Tapping an option copies its label into the inherited textView.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public abstract class BaseNeighbourPickerActivity extends AutoCompleteActivity implements View.OnClickListener {
    View neighbourPickerView;

    @Override
    void setUpResultFrame(LinearLayout frame) {
        // Inflated only on the first call and reused after that, so tearDownResultFrame must
        // remove it before the next setUp; adding a view that still has a parent throws
        // IllegalStateException.
        if (neighbourPickerView == null) {
            neighbourPickerView = ViewInjector.inflateView(this, frame, R.layout.search_neighbour_default, new NeighbourPickerViewHolder());
        }
        // The holder given to inflateView is read back from the view's tag.
        NeighbourPickerViewHolder viewHolder = ((NeighbourPickerViewHolder) neighbourPickerView.getTag());
        viewHolder.option_1.setOnClickListener(this);
        viewHolder.option_2.setOnClickListener(this);
        viewHolder.option_3.setOnClickListener(this);
        viewHolder.option_4.setOnClickListener(this);
        viewHolder.option_5.setOnClickListener(this);
        viewHolder.option_6.setOnClickListener(this);
        viewHolder.option_7.setOnClickListener(this);
        viewHolder.option_8.setOnClickListener(this);
        viewHolder.option_9.setOnClickListener(this);
        frame.addView(neighbourPickerView);
        auto_complete.setVisibility(View.GONE);
    }

    @Override
    void tearDownResultFrame(LinearLayout frame) {
        frame.removeView(neighbourPickerView);
        auto_complete.setVisibility(View.VISIBLE);
    }

    static class NeighbourPickerViewHolder {
        @InjectView ViewGroup option_1;
        @InjectView ViewGroup option_2;
        @InjectView ViewGroup option_3;
        @InjectView ViewGroup option_4;
        @InjectView ViewGroup option_5;
        @InjectView ViewGroup option_6;
        @InjectView ViewGroup option_7;
        @InjectView ViewGroup option_8;
        @InjectView ViewGroup option_9;
    }

    @Override
    public void onClick(View view) {
        // Every option group must contain a TextView with id text; its label becomes the search
        // field's text.
        TextView textView = (TextView) view.findViewById(R.id.text);
        this.textView.setText(textView.getText());
    }
}
