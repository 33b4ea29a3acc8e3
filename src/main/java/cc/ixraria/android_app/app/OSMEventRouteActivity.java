/*
 * Draws one route from a RouteList on an OpenStreetMap map and tracks the device with the Baidu
 * location client. onCreate picks the route that RouteDurationComparator ranks lowest, then draws
 * each step as a coloured line with an icon and adds start and end markers. It also posts
 * OsmRouteBoundsRunnable with the collected step ends. The location client runs only between
 * onResume and onPause, and onReceiveLocation swaps in a new current-location marker, recentring
 * once if requestLocation asked it to. The three button handlers reopen RouteListActivity on the
 * drive, transit or walking tab.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;
import cc.ixraria.android_app.app.util.FormatUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.views.overlay.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

public class OSMEventRouteActivity extends SuperActivity implements BDLocationListener {

	/**
	 * Null before onCreate and after onDestroy; onReceiveLocation checks for this, so late
	 * location callbacks are ignored.
	 */
	MapView mapView = null;
	/**
	 * At most one current-location marker is kept: the old one is removed before a new one is
	 * added.
	 */
	Marker currentLocationOverlay;
	/**
	 * Set by requestLocation when no fix is known yet; the next fix recentres the map once and
	 * clears it.
	 */
	boolean followLocation = false;
	/**
	 * Scales line widths from dp to pixels: at density 2.0 a 5 dp line is 10 px wide.
	 */
	float density;
	LocationClient locationClient;
	CoordinateConverter coordinateConverter = new CoordinateConverter();

	public OSMEventRouteActivity() {
		// Sets only the source coordinate type of the converter.
		coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
	}
	
	@InjectView
	TextView route_duration;
	@InjectView
	Toolbar toolbar;
	@InjectView
	View routes_suggest, routes_walking, routes_transit;
	
	@RequiredExtra
	RouteList routes;
	
	@Override
    public void onReceiveLocation(BDLocation location) {

        // A fix with a latitude or longitude of exactly 0 is dropped.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) return;
        
        if(mapView == null)
			return;
		if(currentLocationOverlay != null)
			mapView.getOverlays().remove(currentLocationOverlay);

        // The fix is stored app-wide, where requestLocation reads it.
        IxrariaApp.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
        currentLocationOverlay = new Marker(mapView);
        currentLocationOverlay.setIcon(getResources().getDrawable(R.drawable.current_location));
        currentLocationOverlay.setPosition(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
        // Anchor (0.5, 1) puts the icon's bottom centre on the point.
        currentLocationOverlay.setAnchor(0.5f, 1f);
		mapView.getOverlays().add(currentLocationOverlay);

		if(followLocation) {
			mapView.getController().setZoom(18);
			mapView.getController().animateTo(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
			followLocation = false;
		}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_route);
		
		density = getResources().getDisplayMetrics().density;
		
		int green = getResources().getColor(R.color.green_button);
		int theme = getResources().getColor(R.color.main_theme);
		
		// Injection must come before route_duration, toolbar and the route buttons are used below.
		ViewInjector.injectActivity(this);
		setSupportActionBar(toolbar);

		route_duration.setText(getString(R.string.route_duration_estimation, FormatUtils.formatDuration(this, routes.duration)));

		mapView = new MapView(this);
		mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(3);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
        ((ViewGroup)findViewById(R.id.map)).addView(mapView, 0);
		// Layout parameters are set again once the view sits in the map container; index 0 keeps
		// it below the container's other children.
		mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(3);
        
		// suggested route
		RouteList.Route route = new RouteDurationComparator(this).min(Arrays.asList(routes.routes));
		
        // a walking-only route puts the walking button in place of the transit button
        if(route.steps.length == 1 && (route.steps[0].type.equals("WALKING") || route.steps[0].type.equals("WAKLING"))) {
        	// A route made of a single walking step ("WALKING" or "WAKLING") makes the suggest
        	// button open the walking list, and swaps the walking and transit buttons between
        	// their parents. Both views are detached before either is re-added, because Android
        	// refuses a view that still has a parent.
        	routes_suggest.setOnClickListener(new ViewWalkingRoutesClickListener(this));
        	
        	ViewGroup tp = (ViewGroup)routes_transit.getParent();
        	ViewGroup wp = (ViewGroup)routes_walking.getParent();
        	tp.removeView(routes_transit);
        	wp.removeView(routes_walking);
        	tp.addView(routes_walking, 0);
        	wp.addView(routes_transit);
    	}
        
        // Collects the start and end of every step for the bounds runnable.
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		for(RouteList.Route.Step s : route.steps) {
			// Walking-type steps are green and other steps use the theme colour; only type
			// "WAKLING" gets a 3 dp width, so a "WALKING" step is green and 5 dp wide.
			PathOverlay line = new PathOverlay(s.type.equals("WALKING") || s.type.equals("WAKLING") ? green : theme, s.type.equals("WAKLING") ? (int)(3*density) : (int)(5*density), this);

			// Each line runs from the step's start through its intermediate points to its end.
			line.addPoint(new GeoPoint(s.start.lat, s.start.lng));
			for(Point p : s.points)
				line.addPoint(new GeoPoint(p.lat, p.lng));
			line.addPoint(new GeoPoint(s.end.lat, s.end.lng));
       		
			mapView.getOverlays().add(line);
			
			points.add(new GeoPoint(s.start.lat, s.start.lng));
        	
        	// An id of 0 means this step type has no icon, so no marker is added.
        	int id = RoutePlanner.iconForType(s.type);
        	if(id != 0) {
				Marker marker = new Marker(mapView);
				marker.setIcon(getResources().getDrawable(id));
				marker.setPosition(new GeoPoint(s.start.lat, s.start.lng));
				marker.setAnchor(0.5f, 0.5f);
				mapView.getOverlays().add(marker);
        	}

			points.add(new GeoPoint(s.end.lat, s.end.lng));
        }
        
		Marker marker = new Marker(mapView);
		marker.setIcon(getResources().getDrawable(R.drawable.icon_start));
		marker.setPosition(new GeoPoint(route.start.lat, route.start.lng));
		marker.setAnchor(0.5f, 1f);
        mapView.getOverlays().add(marker);
		marker = new Marker(mapView);
		marker.setIcon(getResources().getDrawable(R.drawable.icon_end));
		marker.setPosition(new GeoPoint(route.end.lat, route.end.lng));
		marker.setAnchor(0.5f, 1f);
        mapView.getOverlays().add(marker);
        
        // Posted so it runs after onCreate returns and the map view has been attached.
        mapView.post(new OsmRouteBoundsRunnable(this, points));

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Asks for a fix every 10000 ms, so roughly every 10 seconds.
        option.setScanSpan(10000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        // The listener is only registered here; updates start in onResume and stop in onPause.
        locationClient.registerLocationListener(this); //注册监听函数
	}

	public void requestLocation(View view) {
		if(IxrariaApp.lastLocation != null) {
			// With a known fix the map zooms to level 18 on it at once; otherwise the next fix
			// does this.
			mapView.getController().setZoom(18);
			mapView.getController().animateTo(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
		}else {
			Toast.makeText(this, R.string.requesting_location, Toast.LENGTH_SHORT).show();
			followLocation = true;
		}
	}

	public void viewTransitRoutes(View view) {
		// The tab index is added to the launching extras, which still hold routes, and the whole
		// bundle is passed on.
		Bundle extras = getIntent().getExtras();
		// The tab index picks the list page: 0 drive, 1 transit, 2 walking. The original extras,
		// including routes, are passed on.
		extras.putInt("tab", 1);
		startActivity(new Intent(this, RouteListActivity.class).putExtras(extras));
	}
	
	public void viewDriveRoutes(View view) {
		Bundle extras = getIntent().getExtras();
		extras.putInt("tab", 0);
		startActivity(new Intent(this, RouteListActivity.class).putExtras(extras));
	}

	public void viewWalkingRoutes(View view) {
		Bundle extras = getIntent().getExtras();
		extras.putInt("tab", 2);
		startActivity(new Intent(this, RouteListActivity.class).putExtras(extras));
	}
	
	@Override
	protected void onPause() {
		// Location updates stop before the superclass pause step, and the analytics page end pairs
		// with onPageStart in onResume.
		locationClient.stop();
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
	}

	@Override
	protected void onResume() {
		locationClient.start();
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the map makes any later onReceiveLocation call return early.
		mapView = null;
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
