/*
 * Fetches directions for a GoogleRoutePlanner off the main thread and converts them into a
 * RouteList. The constructor builds the request URL from the owner's mode, endpoints and departure
 * time. fetchRoutes first tries the owner's cache file; otherwise it calls the directions service,
 * converts the first leg of each returned route into RouteList routes and steps, and writes the
 * result back to the cache. onPostExecute then hands a non-null result to the owner's listener on
 * the UI thread.
 */
package cc.ixraria.android_app.app.icon;

import cc.ixraria.android_app.app.util.ApiHelper;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import cc.ixraria.android_app.app.json.GoogleDirection;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;

import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;

class DirectionsTask extends AsyncTask<Void, Void, RouteList>
{

	String url;
	final GoogleRoutePlanner owner;

	DirectionsTask(GoogleRoutePlanner owner) {
		this.owner = owner; 
		// Locale.US keeps a decimal point in the %f coordinates whatever the device locale.
		// Departure time is sent in whole seconds, e.g. a Date of 90500 ms becomes 90. A modeIndex
		// outside 0..2 throws here, on the calling thread.
		url = String.format(Locale.US,

				"https://routes.example/info/directions/?units=metric&sensor=false&mode=%s&alternatives=true&origin=%f,%f&destination=%f,%f&departure_time=%d",
				owner.transportModes[owner.modeIndex], owner.start.lat, owner.start.lng, owner.end.lat, owner.end.lng,
                owner.departureTime.getTime() / 1000
		);
	}

	@Override
	protected RouteList doInBackground( Void... params )
	{
		return fetchRoutes( params );
	}

	protected RouteList fetchRoutes( Void... params )
	{
		// reuse the cached result to avoid another http request
		if ( owner.cacheFile.exists() )
		{
			try
			{
				return JsonTypedObject.fromJson( CharStreams.toString( new FileReader( owner.cacheFile ) ),
						RouteList.class );
			}
			catch ( Exception e )
			{
				Log.d( "RoutePlanner", "error reading file", e );
			}
		}

		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL( ApiHelper.rewrite(url) ).openConnection();
			// Error statuses become exceptions, which the outer catch turns into a null result.
			if ( conn.getResponseCode() >= 400 )
				throw new RuntimeException( "http status " + conn.getResponseCode() );

			String json = CharStreams.toString( new BufferedReader( new InputStreamReader( conn.getInputStream() ) ) );
			GoogleDirection gResult = JsonTypedObject.fromJson( json, GoogleDirection.class );

			RouteList output = new RouteList();
			output.start = owner.start;
			output.end = owner.end;
			output.startLocation = owner.startName;
			output.endLocation = owner.endName;
			// Routes keep the response order, and only legs[0] of each route is read.
			output.routes = new RouteList.Route[gResult.routes.length];

			int idx = 0;

			Matcher m;

			for ( GoogleDirection.Route gRoute : gResult.routes )
			{
				RouteList.Route route = output.routes[idx++] = new RouteList.Route();

				route.distance = gRoute.legs[0].distance.value;
				route.duration = gRoute.legs[0].duration.value;
				route.start = gRoute.legs[0].start_location;
				route.end = gRoute.legs[0].end_location;
				if ( gRoute.legs[0].departure_time != null )
				{
					route.departure_time = gRoute.legs[0].departure_time.text;
				}

				// idx is already incremented, so idx == 1 marks the first route and seeds the
				// summary. Later routes replace it only if strictly shorter, so ties keep the
				// earlier route. is_walking is true only when that fastest route is a single
				// walking step.
				if ( idx == 1 || route.duration < output.duration )
				{
					// route with minimal duration
					output.duration = route.duration;
					output.distance = route.distance;
					output.is_walking = gRoute.legs[0].steps.length == 1
							&& gRoute.legs[0].steps[0].travel_mode.equals( "WALKING" );
				}

				route.steps = new RouteList.Route.Step[gRoute.legs[0].steps.length];

				int i = 0;
				// lastTitle resets for each route. A non-transit step gets a title only when the
				// bold road name matched by instructionPattern differs from the last title set, so
				// consecutive steps on the same road show it once. Because the leading .* is
				// greedy, group 2 is the bold text after the last keyword-and-<b> match.
				String lastTitle = "";
				for ( GoogleDirection.Route.Leg.Step gStep : gRoute.legs[0].steps )
				{
					RouteList.Route.Step step = route.steps[i++] = new RouteList.Route.Step();
					step.type = gStep.travel_mode;
					step.distance = gStep.distance.value;
					step.duration = gStep.duration.value;
					step.start = gStep.start_location;
					step.end = gStep.end_location;
					// Html.fromHtml strips the markup, and any newlines it produces are flattened
					// so the instruction reads as one line.
					step.instruction = Html.fromHtml( gStep.html_instructions ).toString().replaceAll( "\n", " " );
					// The encoded polyline is kept in points_enc alongside the decoded points.
					step.points = PolylineDecoder.decode( step.points_enc = gStep.polyline.points )
							.toArray( new Point[0] );

					if ( gStep.transit_details != null )
					{
						// Transit steps replace the travel mode with the vehicle type, e.g. BUS,
						// which RoutePlanner.iconForType maps to an icon.
						route.vehicle_count++;
						step.type = gStep.transit_details.line.vehicle.type;
						step.entrance = gStep.transit_details.departure_stop.name;
						step.exit = gStep.transit_details.arrival_stop.name;
						step.title = gStep.transit_details.line.short_name;
						step.headsign = gStep.transit_details.headsign;
						step.pass_station_num = gStep.transit_details.num_stops;
					}
					else
					{
						m = owner.instructionPattern.matcher( gStep.html_instructions );
						if ( m.matches() && !m.group( 2 ).equals( lastTitle ) )
							step.title = lastTitle = m.group( 2 );
					}
				}
			}

			try
			{
				// A failed cache write is only logged; the freshly built result is still returned.
				FileWriter fw = new FileWriter( owner.cacheFile );
				fw.write( output.toString() );
				fw.close();
			}
			catch ( IOException e )
			{
				Log.d( "RoutePlanner", "error writing file", e );
			}

			return output;
		}
		catch ( Exception e )
		{
			// Any parse or missing-field error ends the task with null, so the listener is not
			// called.
			Log.e( "GoogleRoutePlanner", "error", e );
			return null;
		}
		finally
		{
			if ( conn != null )
				conn.disconnect();
		}
	}
	@Override
	public void onPostExecute(RouteList result){
		// Runs on the UI thread, and owner.listener must be set by then or a non-null result
		// throws.
		onRoutesLoaded(result);
	}
	public void onRoutesLoaded(RouteList routes)
	{
		if ( routes == null )
			return;
		owner.listener.onRouteReady( routes );
	}

}
