/*
 * Checks PolylineDecoder.decode on one encoded polyline and on empty input.
 */
package cc.ixraria.android_app.app.icon;

import static org.junit.Assert.assertEquals;

import cc.ixraria.android_app.app.json.Point;

import java.util.List;
import org.junit.Test;

public class PolylineDecoderTest {
    @Test
    public void decodesRunningSumsWithNegativeDeltas() {
        // The expected coordinates are absolute, so decode must add each decoded delta to the
        // previous point. Longitude falls at every step, which exercises negative deltas.
        List<Point> points = PolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).lat, 1e-9);
        assertEquals(-120.2, points.get(0).lng, 1e-9);
        assertEquals(40.7, points.get(1).lat, 1e-9);
        assertEquals(-120.95, points.get(1).lng, 1e-9);
        assertEquals(43.252, points.get(2).lat, 1e-9);
        assertEquals(-126.453, points.get(2).lng, 1e-9);
    }

    @Test
    public void emptyStringGivesNoPoints() {
        assertEquals(0, PolylineDecoder.decode("").size());
    }
}
