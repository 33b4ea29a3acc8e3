/*
 * Decodes an encoded polyline string into Points, reading a latitude delta and then a longitude
 * delta for each point and accumulating them.
 */
package cc.ixraria.android_app.app.icon;

import cc.ixraria.android_app.app.json.Point;

import java.util.ArrayList;
import java.util.List;

public class PolylineDecoder
{
	public static List<Point> decode(String encoded)
	{
		int index = 0, lat = 0, lng = 0, len = encoded.length();
		List<Point> polyline = new ArrayList<Point>();
		while ( index < len )
		{
			int b, shift = 0, result = 1;
			do
			{
				// This gives the same result as standard chunk decoding: starting at 1 and adding
				// the chunk minus 64 cancels the continuation bits. For example, '@' gives b 0 and
				// result 1, which is odd, so the delta is ~0 = -1. Values are in units of 1e-5
				// degrees, and a string ending mid-value throws.
				b = encoded.charAt( index++ ) - 63 - 1;
				result += b << shift;
				shift += 5;
			}
			while ( b >= 31 );
			lat += ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 );

			shift = 0;
			result = 1;
			do
			{
				b = encoded.charAt( index++ ) - 63 - 1;
				result += b << shift;
				shift += 5;
			}
			while ( b >= 31 );
			lng += ( result & 1 ) != 0 ? ~( result >> 1 ) : ( result >> 1 );

			polyline.add( Point.create( lat * 1e-5, lng * 1e-5 ) );
		}
		return polyline;
	}
}
