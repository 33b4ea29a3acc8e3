/*
 * A RoutePlanner backed by the directions service: it holds the query parameters that
 * DirectionsTask reads directly and starts a task for each loadRoutes call.
 */
package cc.ixraria.android_app.app.icon;

import android.content.Context;

import cc.ixraria.android_app.app.json.Point;

import java.util.Date;
import java.util.regex.Pattern;

public class GoogleRoutePlanner extends RoutePlanner
{
	/**
	 * modeIndex selects the mode: 0 driving, 1 transit, 2 walking.
	 */
	String[] transportModes = { "driving", "transit", "walking" };
	Point start;
	Point end;
	String startName;
	String endName;
	int modeIndex;
	Date departureTime;
	Pattern instructionPattern = Pattern.compile( ".*(进入|上|走|沿|并入)<b>(.*?)</b>.*" );

	GoogleRoutePlanner(Context context, int itineraryId, String routeName, String startName, String endName, Point start, Point end,
			int modeIndex, Date dtime )
	{
		super( context, itineraryId, routeName, modeIndex );
		this.start = start;
		this.end = end;
		this.startName = startName;
		this.endName = endName;
		this.modeIndex = modeIndex;
		this.departureTime = dtime;
	}


	@Override
	public void loadRoutes()
	{
		// A new task is created on each call because an AsyncTask instance can execute only once.
		new DirectionsTask( this ).execute();
	}
}
