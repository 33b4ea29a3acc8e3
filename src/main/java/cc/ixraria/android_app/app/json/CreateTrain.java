/*
 * Describes a train booking to be created, with reservation, itinerary, train number, departure
 * and arrival times and stations, and a passenger array. Each passenger carries a name and car,
 * seat and seat-type strings.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateTrain extends CreateTrip {
	/**
	 * The empty-string defaults are always replaced, because the constructor below assigns every
	 * field.
	 */
	public static class Passenger extends JsonTypedObject {
		@JsonField
		public @JsonNullable String name = "";
		@JsonField
		public @JsonNullable String car_number = "";
		@JsonField
		public @JsonNullable String seat_number = "";
		@JsonField
		public @JsonNullable String seat_type = "";
		/**
		 * Declaring this constructor removes the implicit no-argument one, so instances are built
		 * with all four values. A null argument stays null, which the JsonNullable marks allow.
		 */
		public Passenger(String name, String car_number, String seat_number, String seat_type) {
			this.name = name;
			this.car_number = car_number;
			this.seat_number = seat_number;
			this.seat_type = seat_type;
		}
	}
	@JsonField
	public String reservation;
	@JsonField
	public String itinerary;
	@JsonField
	public String train_number;
	/**
	 * One train booking can list several passengers.
	 */
	@JsonField
	public Passenger[] passenger;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date depart_time;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date arrival_time;
	@JsonField
	public String depart_station;
	@JsonField
	public String arrival_station;
}
