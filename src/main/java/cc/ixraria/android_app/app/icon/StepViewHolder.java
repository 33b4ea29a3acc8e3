/*
 * Holds one step row's text views, filled by ViewInjector from layout ids that match the field
 * names.
 */
package cc.ixraria.android_app.app.icon;

import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;

public class StepViewHolder
{
    @InjectView
    TextView entrance;

    @InjectView
    TextView exit;

    @InjectView
    TextView step_info;

    @InjectView
    TextView stop_count;

}
