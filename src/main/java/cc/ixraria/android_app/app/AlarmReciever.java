/*
 * Posts reminder notifications for itinerary events a set time before they start. The two schedule
 * methods build a broadcast Intent aimed at this receiver. It carries a title, message, ticker, a
 * numeric id and a nested Intent for the itinerary detail screen. scheduleAlarm hands that Intent
 * to AlarmManager, and onReceive later turns its extras into a notification. The int "id" extra
 * serves as the PendingIntent request code and as the notification id, so each event type and
 * event gets its own slot.
 */
package cc.ixraria.android_app.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cc.ixraria.android_app.app.json.Itinerary;

import java.util.Calendar;

public class AlarmReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A tap opens the Intent carried in the "intent" extra, not the broadcast Intent itself. The
        // item's "id" keeps each notification's PendingIntent and its extras apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.getIntExtra("id", 0),
                intent.<Intent>getParcelableExtra("intent"), PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel dismisses the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setTicker(intent.getStringExtra("ticker"))
                .setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(intent.getIntExtra("id", 0), notification);
    }

    /**
     * Sets a one-shot wake-up alarm for a wall-clock time in milliseconds. A time not after the
     * current moment is dropped silently, so a reminder whose lead time has already passed never
     * fires.
     */
    public static void scheduleAlarm(Context ctx, long time, Intent i) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE);
        long now = Calendar.getInstance().getTimeInMillis();
        if (now < time) {
            // RTC_WAKEUP wakes the device at that wall-clock time. The request code is the
            // Intent's "id" extra, or 0 when it is absent.
            am.set(
                    AlarmManager.RTC_WAKEUP,
                    time,
                    PendingIntent.getBroadcast(
                            ctx,
                            i.getIntExtra("id", 0),
                            i,
                            PendingIntent.FLAG_ONE_SHOT));
        }
    }

    public static void scheduleHotelNotification(Context context, Itinerary itinerary, Itinerary.HotelStay hotelStay) {
        // A notify_time of 0 means no reminder for this stay. notify_time counts minutes before
        // the start: with 120 the alarm is set two hours early and the message gets 120 / 60 = 2.
        // That is integer division, so 90 would show 1.
        if (hotelStay.notify_time != 0) {
            String title = hotelStay.hotel_name.hotel_name;
            String text = context.getString(R.string.hotel_checkin_notification, hotelStay.notify_time / 60);
            Intent intent = new Intent(context, ItineraryDetailActivity.class)
                    .putExtra("id", String.valueOf(itinerary.id))
                    .putExtra("view_event", hotelStay.resource_uri)
                    .putExtra("main_page", itinerary.flag);
            intent.putExtra("source", "HotelNotification");
            // notification id: event id * 16 plus a per-type offset
            Intent am = new Intent(context, AlarmReciever.class)
                    .putExtra("title", title)
                    .putExtra("message", text)
                    .putExtra("ticker", String.format("%s: %s", title, text))
                    .putExtra("intent", intent)
                    .putExtra("id", hotelStay.id * 16 + 1);
            Calendar cal = Calendar.getInstance();
            cal.setTime(hotelStay.getStartTime());
            cal.add(Calendar.MINUTE, -hotelStay.notify_time);
            AlarmReciever.scheduleAlarm(context, cal.getTimeInMillis(), am);
        }
    }

    public static void scheduleActivityNotification(Context context, Itinerary itinerary, Itinerary.CustomActivity activity) {
        // Same flow as the hotel reminder but with offset 2. Activity id 7 gives 114, so a hotel
        // stay and an activity with equal ids don't share a notification or alarm slot.
        if (activity.notify_time != 0) {
            String title = context.getString(R.string.activity_notification_title, activity.activity_name);
            String text = context.getString(R.string.activity_notification_message, activity.notify_time / 60);
            Intent intent = new Intent(context, ItineraryDetailActivity.class)
                    .putExtra("id", String.valueOf(itinerary.id))
                    .putExtra("view_event", activity.resource_uri)
                    .putExtra("main_page", itinerary.flag);
            intent.putExtra("source", "CustomActivityNotification");
            Intent am = new Intent(context, AlarmReciever.class)
                    .putExtra("title", title)
                    .putExtra("message", text)
                    .putExtra("ticker", String.format("%s: %s", title, text))
                    .putExtra("intent", intent)
                    .putExtra("id", activity.id * 16 + 2);
            Calendar cal = Calendar.getInstance();
            cal.setTime(activity.getStartTime());
            cal.add(Calendar.MINUTE, -activity.notify_time);
            AlarmReciever.scheduleAlarm(context, cal.getTimeInMillis(), am);
        }
    }
}
