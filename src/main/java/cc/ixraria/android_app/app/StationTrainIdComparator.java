/*
 * Orders SMS-processing stations by train_id, compared numerically with the smallest first.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.SmsProcessResult;

import java.util.Comparator;

class StationTrainIdComparator implements Comparator {
    final PickSMSActivity.SmsProcessTask task;

    StationTrainIdComparator(PickSMSActivity.SmsProcessTask task) {
        this.task = task;
    }

    public int compare(Object lhs, Object rhs) {
        return compareStations((SmsProcessResult.Station) lhs, (SmsProcessResult.Station) rhs);
    }

    public int compareStations(SmsProcessResult.Station station1, SmsProcessResult.Station station2) {
        // Comparison is numeric, not textual: ids 9 and 10 give a negative result, so 9 comes
        // first.
        return Integer.valueOf(station1.train_id).compareTo(Integer.valueOf(station2.train_id));
    }
}
