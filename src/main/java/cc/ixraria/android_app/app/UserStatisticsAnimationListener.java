/*
 * Drives the count-up animation of the user statistics screen. On every frame it scales each
 * figure from the activity's statistics by the animated fraction and writes the results into the
 * three header indicators and the flight, hotel and train pages. Text formats come from each
 * indicator's hint or from string resources. Each frame recomputes everything from the raw status,
 * so the last frame shows the full values. All three pages must already be inflated, because their
 * tags are read directly.
 */
package cc.ixraria.android_app.app;

import android.text.Html;


class UserStatisticsAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final UserStatisticsActivity.StatisticsLoadTask owner;

    UserStatisticsAnimationListener(UserStatisticsActivity.StatisticsLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // rate runs from 0 to 1, and each shown number is its final value times rate, truncated by
        // the int cast.
        float rate = animation.getAnimatedFraction();
        // Flight distance is shown unscaled, unlike the other header figures.
        owner.activity.indicator_text_1.setText(String.format(owner.activity.indicator_text_1.getHint().toString(), owner.activity.statistics.status.flight_distance));
        // hotel_days is a string, parsed again on each frame; a non-numeric value throws
        // NumberFormatException.
        owner.activity.indicator_text_2.setText(String.format(owner.activity.indicator_text_2.getHint().toString(), String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.hotel_days) * rate))));
        // A trailing 万 marks units of 10000, so "1.5万" parses to 15000 while a plain "800" parses
        // as an integer. The result is then scaled by rate.
        float timeVal = (owner.activity.statistics.status.train_time.endsWith("万") ? Float.valueOf(owner.activity.statistics.status.train_time.substring(0, owner.activity.statistics.status.train_time.length() - 1)) * 10000 : Integer.valueOf(owner.activity.statistics.status.train_time)) * rate;
        // Values above 10000 go back into that form with one decimal: 15000 at rate 0.5 shows
        // "7500", and at rate 1 it shows "1.5万". This string is reused for the train page's time
        // row.
        String time = timeVal > 10000 ? String.format("%.1f万", timeVal / 10000) : String.valueOf((int) timeVal);
        owner.activity.indicator_text_3.setText(String.format(owner.activity.indicator_text_3.getHint().toString(), time));

        // Page 0 holds the flight figures; its PageHolder is the tag set when the adapter inflated
        // the page.
        UserStatisticsActivity.PageHolder holder = (UserStatisticsActivity.PageHolder) owner.activity.pages[0].getTag();
        holder.progress.setProgress(Math.max(100, (int) (owner.activity.statistics.status.flight_rank * rate * 100)));
        // The rank is shown as a truncated percentage, so rank 87.6 at rate 0.5 shows "43%".
        holder.percentage.setText(String.format("%d%%", (int) (owner.activity.statistics.status.flight_rank * rate)));
        holder.progress_description.setText(Html.fromHtml(owner.activity.getString(R.string.user_statistics_flight_description, owner.activity.statistics.status.flight_distance, (int) (owner.activity.statistics.status.flight_rank * rate))));
        // The distance row, like the header indicator, is not scaled by rate.
        holder.fillRow(holder.frame1, owner.activity.getString(R.string.user_statistics_flight_distance), owner.activity.getString(R.string.user_statistics_flight_distance_format, owner.activity.statistics.status.flight_distance));
        holder.fillRow(holder.frame2, owner.activity.getString(R.string.user_statistics_flight_time), owner.activity.getString(R.string.user_statistics_flight_time_format, String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.flight_time) * rate))));
        holder.fillRow(holder.frame3, owner.activity.getString(R.string.user_statistics_flight_count), owner.activity.getString(R.string.user_statistics_flight_count_format, String.valueOf((int) (owner.activity.statistics.status.flighttrip_count * rate))));
        // index puts the first two airports into rows 4 and 5, and the pre-increment in the second
        // check moves it to 1.
        int index = 0;
        // With an empty airport list, rows 4 and 5 are not written here.
        if (owner.activity.statistics.status.airport_count_new.length > index)
            holder.fillRow(holder.frame4, owner.activity.statistics.status.airport_count_new[index].name, owner.activity.getString(R.string.user_statistics_flight_count_format, String.valueOf((int) (owner.activity.statistics.status.airport_count_new[index].value * rate))));
        if (owner.activity.statistics.status.airport_count_new.length > ++index)
            holder.fillRow(holder.frame5, owner.activity.statistics.status.airport_count_new[index].name, owner.activity.getString(R.string.user_statistics_flight_count_format, String.valueOf((int) (owner.activity.statistics.status.airport_count_new[index].value * rate))));
        // the carrier goes into the first row not taken by an airport
        if (owner.activity.statistics.status.carriers_new.length > 0)
            holder.fillRow(owner.activity.statistics.status.airport_count_new.length == 0 ? holder.frame4 : owner.activity.statistics.status.airport_count_new.length == 1 ? holder.frame5 : holder.frame6, owner.activity.statistics.status.carriers_new[0].name, owner.activity.getString(R.string.user_statistics_flight_count_format, String.valueOf((int) (owner.activity.statistics.status.carriers_new[0].value * rate))));
        // Page 1 holds the hotel figures: rows 1 to 4 are always filled, and up to two cities
        // follow in rows 5 and 6.
        holder = (UserStatisticsActivity.PageHolder) owner.activity.pages[1].getTag();
        holder.progress.setProgress(Math.max(100, (int) (owner.activity.statistics.status.hotel_rank * rate * 100)));
        holder.percentage.setText(String.format("%d%%", (int) (owner.activity.statistics.status.hotel_rank * rate)));
        // Both the stay count and the rank in the description grow with rate.
        holder.progress_description.setText(Html.fromHtml(owner.activity.getString(R.string.user_statistics_hotel_description, (int) (owner.activity.statistics.status.hotelstay_count * rate), (int) (owner.activity.statistics.status.hotel_rank * rate))));
        holder.fillRow(holder.frame1, owner.activity.getString(R.string.user_statistics_hotel_stay_count), owner.activity.getString(R.string.user_statistics_hotel_stay_count_format, String.valueOf((int) (owner.activity.statistics.status.hotelstay_count * rate))));
        holder.fillRow(holder.frame2, owner.activity.getString(R.string.user_statistics_hotel_days), owner.activity.getString(R.string.user_statistics_hotel_days_format, String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.hotel_days) * rate))));
        holder.fillRow(holder.frame3, owner.activity.getString(R.string.user_statistics_hotel_max_stay), owner.activity.getString(R.string.user_statistics_hotel_max_stay_format, String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.max_stay) * rate))));
        holder.fillRow(holder.frame4, owner.activity.getString(R.string.user_statistics_hotel_count), owner.activity.getString(R.string.user_statistics_hotel_count_format, String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.hotel_count) * rate))));
        if (owner.activity.statistics.status.hotel_cities.length > 0)
            holder.fillRow(holder.frame5, owner.activity.statistics.status.hotel_cities[0].name, owner.activity.getString(R.string.user_statistics_hotel_stay_count_format, String.valueOf((int) (owner.activity.statistics.status.hotel_cities[0].value * rate))));
        if (owner.activity.statistics.status.hotel_cities.length > 1)
            holder.fillRow(holder.frame6, owner.activity.statistics.status.hotel_cities[1].name, owner.activity.getString(R.string.user_statistics_hotel_stay_count_format, String.valueOf((int) (owner.activity.statistics.status.hotel_cities[1].value * rate))));
        // Page 2 holds the train figures; its time row shows the same value as the third header
        // indicator.
        holder = (UserStatisticsActivity.PageHolder) owner.activity.pages[2].getTag();
        holder.progress.setProgress(Math.max(100, (int) (owner.activity.statistics.status.train_rank * rate * 100)));
        holder.percentage.setText(String.format("%d%%", (int) (owner.activity.statistics.status.train_rank * rate)));
        holder.progress_description.setText(Html.fromHtml(owner.activity.getString(R.string.user_statistics_train_description, (int) (Integer.valueOf(owner.activity.statistics.status.train_count) * rate), (int) (owner.activity.statistics.status.train_rank * rate))));
        holder.fillRow(holder.frame1, owner.activity.getString(R.string.user_statistics_train_count), owner.activity.getString(R.string.user_statistics_train_count_format, String.valueOf((int) (Integer.valueOf(owner.activity.statistics.status.train_count) * rate))));
        holder.fillRow(holder.frame2, owner.activity.getString(R.string.user_statistics_train_time), owner.activity.getString(R.string.user_statistics_train_time_format, time));
        // Reset so the station rows start from the first station again.
        index = 0;
        if (owner.activity.statistics.status.station_count_new.length > index)
            holder.fillRow(holder.frame3, owner.activity.statistics.status.station_count_new[index].name, owner.activity.getString(R.string.user_statistics_train_count_format, String.valueOf((int) (owner.activity.statistics.status.station_count_new[index].value * rate))));
        if (owner.activity.statistics.status.station_count_new.length > ++index)
            holder.fillRow(holder.frame4, owner.activity.statistics.status.station_count_new[index].name, owner.activity.getString(R.string.user_statistics_train_count_format, String.valueOf((int) (owner.activity.statistics.status.station_count_new[index].value * rate))));
        // the train line goes into the first row not taken by a station
        if (owner.activity.statistics.status.train_lines_new.length > 0)
            holder.fillRow(owner.activity.statistics.status.station_count_new.length == 0 ? holder.frame3 : owner.activity.statistics.status.station_count_new.length == 1 ? holder.frame4 : holder.frame5, owner.activity.statistics.status.train_lines_new[0].name, owner.activity.getString(R.string.user_statistics_train_count_format, String.valueOf((int) (owner.activity.statistics.status.train_lines_new[0].value * rate))));
    }

}
