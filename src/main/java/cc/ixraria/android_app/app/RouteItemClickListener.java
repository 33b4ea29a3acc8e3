/*
 * Opens the detail screen for one route when its row is tapped: the Baidu detail activity when
 * is_china_city is set, and the OSM one otherwise.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.json.RouteList;

class RouteItemClickListener implements View.OnClickListener {
    final RouteListActivity.RouteAdapter adapter;
    final RouteList.Route route;

    RouteItemClickListener(RouteListActivity.RouteAdapter adapter, RouteList.Route route) {
        this.adapter = adapter;
        this.route = route;
    }

    public void onClick(View view) {
        // The clicked view's tag must hold a ViewHolder; the duration and distance text is taken
        // from it as shown, not worked out again.
        RouteListActivity.ViewHolder holder = (RouteListActivity.ViewHolder) view.getTag();
        // The extras are the row's duration_distance text, the start and end locations from the
        // adapter's route list, the Route object itself (putExtra needs it to be Serializable or
        // Parcelable), and the selected tab sent as "type".
        this.adapter.routeListActivity.startActivity(new Intent(this.adapter.routeListActivity, this.adapter.routeListActivity.is_china_city ? BaiduEventRouteDetailActivity.class : OSMEventRouteDetailActivity.class).putExtra("duration_distance", holder.duration_distance.getText().toString()).putExtra("start_location", this.adapter.routeList.startLocation).putExtra("end_location", this.adapter.routeList.endLocation).putExtra("route", this.route).putExtra("type", this.adapter.routeListActivity.selectedTab));
    }
}
