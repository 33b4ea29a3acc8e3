/*
 * Self-rescheduling runnable that updates a train trip's live status on the activity. Each run
 * compares now with the trip's departure and arrival times. During the trip it walks the station
 * segments to set the progress bar, station icons and next-stop text. Before departure it shows a
 * countdown or the start date, and after arrival it shows the end date. It reposts itself every 5
 * seconds until arrival has passed.
 */
package cc.ixraria.android_app.app;

import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.Date;

class TrainProgressUpdater implements Runnable {
    final EventDetailActivity.TrainlineLoadTask holder;
    final EventDetailActivity.StationSlot[] segments;
    final ProgressBar progressBar;

    TrainProgressUpdater(EventDetailActivity.TrainlineLoadTask holder, EventDetailActivity.StationSlot[] segments, ProgressBar progressBar) {
        this.holder = holder;
        this.segments = segments;
        this.progressBar = progressBar;
    }

    @Override
    public void run() {
        // before is the milliseconds since departure, negative until then. after is the
        // milliseconds left to arrival, negative once the train has arrived.
        long now = new Date().getTime(), before = now - holder.trip.depart_time.getTime(), after = holder.trip.arrival_time.getTime() - now;
        if (before > 0 && after > 0) {
            ((ImageView) holder.activity.stationList.getChildAt(0).findViewById(R.id.icon)).setImageResource(R.drawable.trainstation_blue);
            long left = before;
            int progress = 0;
            // Skip the segments already passed, then place the progress inside the current one
            for (EventDetailActivity.StationSlot s : segments) {
                // A segment whose spanMillis is used up is passed: its whole width is added and
                // its icon turns blue.
                if (left > s.spanMillis) {
                    progress += s.width;
                    left -= s.spanMillis;
                    s.icon.setImageResource(R.drawable.trainstation_blue);
                    continue;
                }
                // Offset inside the current segment. For example, width 200, dotSize 20 and left
                // 300000 of travelTime 600000 give 0.5 × 180 + 10 = 100.
                progress += (int) ((float) left / s.travelTime * (s.width - holder.dotSize) + holder.dotSize / 2.0F);
                s.icon.setImageResource(R.drawable.trainstation_gray);
                // toStation is the time left until this segment's station. toDepart stays positive
                // while left is within the first spanMillis − travelTime of the segment. For
                // example, spanMillis 900000, travelTime 600000 and left 200000 give toDepart
                // 100000 (1 minute) and toStation 700000.
                long toStation = s.spanMillis - left, toDepart = s.spanMillis - s.travelTime - left;
                if (toDepart > 0) {
                    holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_next_depart,
                            toDepart / 60 / 1000, s.stationName));
                } else if (toStation / 60 / 1000 <= 60) {
                    // Up to 60 whole minutes are shown in minutes; longer waits switch to hours
                    // and minutes.
                    holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_next_station,
                            toStation / 60 / 1000, s.stationName));
                } else {
                    // For toStation 5400000 this shows 1 hour and 30 minutes.
                    holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_next_station_hours,
                            toStation / 60 / 60 / 1000, toStation / 60 / 1000 % 60, s.stationName));
                }
                break;
            }
            progressBar.setProgress(progress);
            // isLoaded makes the scroller jump to the train's position only on the first run
            // during the trip.
            if (!holder.isLoaded) {
                holder.isLoaded = true;
                holder.activity.stationScroller.smoothScrollTo(progress, 0);
            }
        } else if (before < 0 && before > -60 * 60 * 1000) {
            // Within the hour before departure, the countdown is in whole minutes; for example,
            // before = −1500000 shows 25.
            holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_countdown_minutes,
                    (-before) / 60 / 1000));
        } else if (before < 0 && before > -24 * 60 * 60 * 1000) {
            // Within the day before departure, the countdown is in whole hours, rounded down.
            holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_countdown,
                    (-before) / 60 / 60 / 1000));
        } else if (after < 0) {
            // Ended
            holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_end_date,
                    holder.activity.shortDateFormat.format(holder.trip.depart_time)));
            holder.activity.stationScroller.postDelayed(new ScrollToBottomRunnable(this), 100);
        } else {
            // Reached when departure is a day or more away, or at exactly the departure or arrival
            // instant.
            holder.activity.durationView.setText(holder.activity.getString(R.string.trainline_start_date,
                    holder.activity.shortDateFormat.format(holder.trip.depart_time)));
        }
        if (after > 0)
            holder.activity.handler.postDelayed(this, 5000);
    }
}
