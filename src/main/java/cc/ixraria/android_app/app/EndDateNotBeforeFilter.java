/*
 * Guava predicate that keeps itineraries whose end date is at or after the given epoch
 * milliseconds and drops those ending earlier.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

final class EndDateNotBeforeFilter implements com.google.common.base.Predicate<Itinerary> {

	final long startMillis;

	EndDateNotBeforeFilter(long millis) {
		startMillis = millis;
	}

	@Override
	public boolean apply(Itinerary input) {
		return input.end_date.getTime() >= startMillis;
	}
}
