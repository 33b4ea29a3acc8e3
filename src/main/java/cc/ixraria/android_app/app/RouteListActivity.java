/*
 * Shows alternative routes between two places in three tabs, which the click handlers map as 0
 * drive, 1 transit and 2 walking. onCreate injects the extras and views, then calls selectTab for
 * the requested tab. selectTab shows a tab's list from routesByTab through RouteAdapter when that
 * slot is filled. Otherwise it starts a RoutePlanner load with a RouteListCallback bound to that
 * tab's index. RouteAdapter marks one route as fastest and one as having fewest changes, and
 * builds each row's title and summary.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;
import cc.ixraria.android_app.app.json.RouteList.Route;
import cc.ixraria.android_app.app.util.FormatUtils;

import java.util.Arrays;
import java.util.Date;

public class RouteListActivity extends SuperActivity {
	@RequiredExtra
	int itinerary_id;
	@RequiredExtra
	boolean is_china_city;
	@RequiredExtra
	Date time;
	@RequiredExtra
	String routeName;

	@OptionalExtra
	RouteList routes;
	@OptionalExtra
	String start_location;
	@OptionalExtra
	String end_location;
	@OptionalExtra
	Point start_latLng;
	@OptionalExtra
	Point end_latLng;
	@OptionalExtra
	int tab = 0;


	@InjectView
	TextView from;
	@InjectView
	TextView to;
	@InjectView
	LinearLayout tabs;
	@InjectView
	ListView list;
	@InjectView
	ProgressBar progress;
	@InjectView
	Toolbar toolbar;

	/**
	 * One slot per tab, indexed by tab value. A null slot means the tab has no list yet, so
	 * selecting it starts a new load each time.
	 */
	RouteList[] routesByTab = new RouteList[3];
	/**
	 * Starts at 0, so the first selectTab clears the highlight on child 0 before it highlights the
	 * requested tab.
	 */
	int selectedTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_route_list);
		// Must run before anything below, since setupToolbar, the text views and the location
		// fields all depend on injected values.
		ViewInjector.injectActivity(this);
		setupToolbar(toolbar);

		// A routes extra takes over from the separately passed names and points, so both the
		// header and any later planner request use its endpoints.
		if (routes != null) {
			start_location = routes.startLocation;
			end_location = routes.endLocation;
			start_latLng = routes.start;
			end_latLng = routes.end;
		}

		from.setText(start_location);
		to.setText(end_location);

		selectTab(tab);
	}

	/**
	 * value indexes both the tab children and the three-slot routesByTab, so it must be 0 to 2;
	 * anything else throws.
	 */
	public void selectTab(int value) {
		tabs.getChildAt(selectedTab).setBackgroundResource(0);
		tabs.getChildAt(value).setBackgroundResource(R.drawable.tab_selector);
		selectedTab = value;

		if (routesByTab[value] != null) {
			progress.setVisibility(View.GONE);
			list.setAdapter(new RouteAdapter(routesByTab[value]));
		} else {
			// Routes for this tab are not loaded yet: fetch them
			progress.setVisibility(View.VISIBLE);
			// Removes the previous tab's rows so they are not shown under this tab while it loads.
			list.setAdapter(null);

			RoutePlanner planner = RoutePlanner.create(this, itinerary_id, is_china_city, routeName,
					start_location, end_location, start_latLng, end_latLng, value, time);
			// The callback gets this tab's index rather than reading selectedTab, which can change
			// before the load finishes.
			planner.setListener(new RouteListCallback(this, value)).loadRoutes();
		}
	}

	public void viewTransitRoutes(View view) {
		selectTab(1);
	}

	public void viewDriveRoutes(View view) {
		selectTab(0);
	}

	public void viewWalkingRoutes(View view) {
		selectTab(2);
	}

	class RouteAdapter extends BaseAdapter {
		final RouteListActivity routeListActivity = RouteListActivity.this;
		RouteList routeList;

		Route fastestRoute;
		Route leastChangeRoute;

		@Override
		public Object getItem(int position) {
			return getRoute(position);
		}

		RouteAdapter(RouteList routes) {
			this.routeList = routes;
			// With no routes, fastestRoute and leastChangeRoute stay null, so getView draws no
			// badge.
			if (routes == null || routes.routes == null || routes.routes.length == 0) {
				return;
			}
			// Each comparator's min picks one route object. getView then matches rows against
			// these picks by identity.
			this.fastestRoute = new RouteListDurationComparator(this, RouteListActivity.this).min(Arrays.asList(routes.routes));
			this.leastChangeRoute = new RouteVehicleCountComparator(this, RouteListActivity.this).min(Arrays.asList(routes.routes));
		}

		@Override
		public int getCount() {
			// Reports 0 rows for a null list or null array, so getRoute is never reached in that
			// case.
			return routeList != null && routeList.routes != null ? routeList.routes.length : 0;
		}

		public Route getRoute(int position) {
			return routeList.routes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The holder passed here must end up as the view's tag, because it is read back
				// and cast to ViewHolder below.
				convertView = ViewInjector.inflateView(RouteListActivity.this, parent,
						R.layout.activity_route_list_item, new ViewHolder());
			}

			Route route = getRoute(position);

			ViewHolder holder = (ViewHolder) convertView.getTag();
			int imageResId = 0;
			if (routeList.routes.length != 0) {
				// The fastest check comes first, so a route that is both fastest and fewest-change
				// gets only the less-time icon. An id of 0 clears the icon a recycled row may
				// still hold.
				if (route == fastestRoute) {
					imageResId = R.drawable.route_less_time;
				} else if (route == leastChangeRoute) {
					imageResId = R.drawable.route_less_change;
				}
			}
			holder.title.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);

			// Keeps the steps that RouteStepTitleFilter accepts, maps each to a title and joins
			// them. For example, steps A, B and C with B filtered out give "A → C".
			String title = com.google.common.base.Joiner.on(" → ").join(com.google.common.collect.Iterables.transform(com.google.common.collect.Iterables.filter(Arrays.asList(route.steps),
					new RouteStepTitleFilter(this)), new RouteStepTitleMapper(this)));

			holder.title.setText(title);


			// Builds "departure | duration | distance", with the departure part left out when the
			// route has no departure time.
			StringBuilder text = new StringBuilder();
			if (route.departure_time != null) {
				text.append(getString(R.string.route_departure_time, route.departure_time)).append(" | ");
			}
			text.append(FormatUtils.formatDuration(RouteListActivity.this, route.duration)).append(" | ")
				.append(FormatUtils.formatDistance(RouteListActivity.this, route.distance));

			holder.duration_distance.setText(text.toString());

			// Set again on every bind, because a recycled row would otherwise open its earlier
			// route.
			convertView.setOnClickListener(new RouteItemClickListener(this, route));

			return convertView;
		}
	}

	static class ViewHolder {
		@InjectView
		TextView title;
		@InjectView
		TextView duration_distance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause, so analytics time only the visible period.
		com.umeng.analytics.MobclickAgent.onPageStart(this.getLocalClassName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(this.getLocalClassName());
	}


}
