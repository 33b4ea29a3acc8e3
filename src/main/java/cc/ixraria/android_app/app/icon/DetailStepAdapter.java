/*
 * Feeds a route's steps into a list, one row per step, showing the line name with headsign or the
 * plain instruction, the stop count, and the boarding and alighting stops. Rows are recycled:
 * getView inflates only when convertView is null, and otherwise reuses the StepViewHolder that
 * ViewInjector.inflateView stored in the view's tag.
 */
package cc.ixraria.android_app.app.icon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.RouteList;

public class DetailStepAdapter extends BaseAdapter
{
    RouteList.Route route;
    Activity activity;

    @Override
    public Object getItem( int position )
    {
        return getStep(position);
    }
    public DetailStepAdapter(RouteList.Route route, Activity activity)
    {
        this.route = route;
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        // route.steps must be set before the adapter is attached, because a null array throws here
        // and positions index it directly.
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
            convertView = ViewInjector.inflateView( activity, parent, R.layout.activity_event_route_detail_item,
                                                   new StepViewHolder() );

        StepViewHolder holder = (StepViewHolder)convertView.getTag();

        RouteList.Route.Step step = getStep( position );
        if(step.title != null){
            // Transit steps carry the line name in title; with a headsign, route_headsign receives
            // title and headsign as its two arguments, and without one the title is shown alone.
            // Steps without a title fall back to the stripped instruction text.
            holder.step_info.setText( step.headsign != null?activity.getString(R.string.route_headsign, step.title,step.headsign) : step.title);
        }else {
            holder.step_info.setText( step.instruction);
        }
        // Smaller text for steps with a boarding stop, since those also show the entrance and exit
        // rows.
        holder.step_info.setTextSize(step.entrance == null ? 16 : 14);
        // Every branch sets or clears its view, because a recycled row still holds the previous
        // step's text and visibility.
        if ( step.pass_station_num !=0 )
            holder.stop_count.setText( activity.getString( R.string.route_stop_count, step.pass_station_num ) );
        else
            holder.stop_count.setText( "" );

        if ( step.entrance != null )
        {
            holder.entrance.setVisibility(View.VISIBLE);
            holder.entrance.setText(activity.getString(R.string.route_bus_get_on, step.entrance));
        }else{
            holder.entrance.setVisibility(View.GONE);
        }

        if ( step.exit != null )
        {
            holder.exit.setVisibility(View.VISIBLE);
            holder.exit.setText(activity.getString(R.string.route_bus_get_off, step.exit));
        }else{
            holder.exit.setVisibility(View.GONE);
        }
        return convertView;
    }
}
