/*
 * Lists a route's steps in compact form, one row per step showing only the instruction text. Rows
 * are recycled through the StepViewHolder that ViewInjector.inflateView stores in each view's tag,
 * and only the holder's step_info is used here.
 */
package cc.ixraria.android_app.app.icon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.RouteList;

public class SimpleStepAdapter extends BaseAdapter
{
    RouteList.Route route;
    Activity activity;

    @Override
    public Object getItem( int position )
    {
        return getStep(position);
    }
    public SimpleStepAdapter(RouteList.Route route, Activity activity)
    {
        this.route = route;
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return route.steps.length;
    }

    public RouteList.Route.Step getStep( int position )
    {
        return route.steps[position];
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if ( convertView == null )
            convertView = ViewInjector.inflateView( activity, parent, R.layout.activity_event_route_simple_item,
                    new StepViewHolder() );

        StepViewHolder holder = (StepViewHolder)convertView.getTag();

        RouteList.Route.Step step = getStep( position );

        // For transit steps this shows the stripped service instruction, not the line name that
        // DetailStepAdapter shows.
        holder.step_info.setText( step.instruction);

        return convertView;
    }
}
