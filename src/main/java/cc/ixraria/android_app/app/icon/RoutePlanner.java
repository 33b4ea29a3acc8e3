/*
 * Base class for route planners. The static factory builds a planner, and each planner owns one
 * cache file chosen from the itinerary, route name and mode index. Results reach callers through
 * OnRouteListener after loadRoutes. The static table maps step type strings to marker drawables.
 * Callers must set the listener before the asynchronous load delivers its result.
 */
package cc.ixraria.android_app.app.icon;

import android.content.Context;

import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;
import cc.ixraria.android_app.app.util.CacheDirs;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public abstract class RoutePlanner {
    static HashMap<String, Integer> transitIcons = new HashMap<String , Integer>();
    static {
        // 0 means no icon, and iconForType returns the same 0 for null or unknown types. A
        // repeated put with an existing key, such as SUBWAY, overwrites it with the same value.
        transitIcons.put("DRIVING", 0);
        transitIcons.put("BUSLINE", R.drawable.map_bus);
        transitIcons.put("SUBWAY", R.drawable.map_subway);
        transitIcons.put("WAKLING", R.drawable.map_walking);
        transitIcons.put("WALKING", R.drawable.map_walking);
        //for google map bus
        transitIcons.put("TRANSIT",R.drawable.map_subway);
        transitIcons.put("RAIL",R.drawable.map_subway);
        transitIcons.put("METRO_RAIL",R.drawable.map_subway);
        transitIcons.put("SUBWAY",R.drawable.map_subway);
        transitIcons.put("TRAM",R.drawable.map_subway);
        transitIcons.put("MONORAIL",R.drawable.map_subway);
        transitIcons.put("HEAVY_RAIL",R.drawable.map_subway);
        transitIcons.put("COMMUTER_TRAIN",R.drawable.map_subway);
        transitIcons.put("HIGH_SPEED_TRAIN",R.drawable.map_subway);
        transitIcons.put("BUS",R.drawable.map_bus);
        transitIcons.put("INTERCITY_BUS",R.drawable.map_bus);
        transitIcons.put("TROLLEYBUS",R.drawable.map_bus);
        transitIcons.put("SHARE_TAXI",R.drawable.map_bus);
        transitIcons.put("CABLE_CAR",R.drawable.map_bus);
        transitIcons.put("GONDOLA_LIFT",R.drawable.map_bus);
        transitIcons.put("FUNICULAR",R.drawable.map_bus);
        transitIcons.put("OTHER",R.drawable.map_bus);
    }
	static public interface OnRouteListener
	{
		void onRouteReady( RouteList routes );
	}

	public static RoutePlanner create(Context context, int itineraryId, boolean useBaidu, String name, String startName, String endName,
			Point start, Point end, int modeIndex, Date dtime )
	{
		try
		{
			// The constructor is looked up by its exact parameter list, so changing
			// GoogleRoutePlanner's constructor signature fails only at run time. Reflection errors
			// are rethrown unchecked.
			return GoogleRoutePlanner.class.getDeclaredConstructor( Context.class, int.class, String.class, String.class, String.class, Point.class,
					Point.class, int.class, Date.class ).newInstance( context, itineraryId, name, startName, endName, start, end, modeIndex, dtime );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Each itinerary gets its own directory under the route cache, created if missing.
	 */
	public static File routeCacheDir( Context context, int itineraryId )
	{
		File cacheDir = new File( CacheDirs.getRouteDir( context ), "route_" + itineraryId );
		// mkdirs does nothing and returns false when the directory already exists, so repeated
		// calls are harmless.
		cacheDir.mkdirs();
		return cacheDir;
	}

	File cacheFile;

	OnRouteListener listener;

	RoutePlanner( Context context, int itineraryId, String routeName, int modeIndex )
	{
		// One cache file per route and mode index: "<routeName>_<modeIndex>".
		this.cacheFile = new File( routeCacheDir( context, itineraryId ), routeName + "_" + modeIndex );
	}

    public static int iconForType( String  type ) {
        // Example: "BUS" gives R.drawable.map_bus, while "DRIVING", null and unknown types all
        // give 0.
        return type !=null && transitIcons.containsKey(type) ? transitIcons.get(type) : 0 ;
    }
    public RoutePlanner setListener( OnRouteListener listener )
	{
		this.listener = listener;
		return this;
	}
	public abstract void loadRoutes();
}
