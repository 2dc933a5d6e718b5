/*
 * Filters a merged reminder set against ids the server reported deleted, adds device-calendar
 * instances starting in the next two days, and sets one exact wake-up alarm per upcoming active
 * item. Each alarm's broadcast comes back to onReceive, which stamps the fire time and posts a
 * notification. All state lives in the app's SharedPreferences: srv_deleted grows through
 * addSrvDeleted and is read by dropDeleted, and alarm_ids keeps the ids scheduled last time so
 * that scheduleAll can cancel alarms for items that dropped out.
 */
package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alarmas exactas de los activos y su receptor; borrados del servidor y
 *  calendario del equipo. */
public class AlarmScheduler extends BroadcastReceiver {

    /** Guarda los ids borrados en el servidor (ids puede ser null). */
    static void addSrvDeleted(Context ctx, JSONArray ids) {
        if (ids == null) return;
        SharedPreferences p = RecApi.prefs(ctx);
        // The set returned by getStringSet must not be modified, so it is copied first; saving a
        // fresh instance also makes sure the change is stored.
        Set<String> del = new HashSet<>(p.getStringSet("srv_deleted", new HashSet<String>()));
        // optString turns non-string entries into text, and an id reported twice collapses into
        // one entry.
        for (int i = 0; i < ids.length(); i++) del.add(ids.optString(i));
        p.edit().putStringSet("srv_deleted", del).apply();
    }

    /** La lista sin los borrados en el servidor. */
    static JSONArray dropDeleted(Context ctx, JSONArray list) throws Exception {
        // This method only reads the set, so no copy is needed here.
        Set<String> del = RecApi.prefs(ctx).getStringSet("srv_deleted", new HashSet<String>());
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            if (!del.contains(list.getJSONObject(i).optString("id"))) out.put(list.get(i));
        return out;
    }

    /** Marca local de evento hecho. */
    static boolean isEvDone(Context ctx, String id) {
        return RecApi.prefs(ctx).contains("evdone_" + id);
    }

    /** Suma las instancias del calendario del equipo de ahora a 2 días;
     *  ante cualquier error devuelve el set recibido. */
    static JSONArray withEv(Context ctx, JSONArray merged) {
        long now = System.currentTimeMillis();
        SimpleDateFormat fLoc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        // at_local is always written in Caracas time, whatever the device's time zone is.
        fLoc.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        // The window is now to now + 172,800,000 ms (two days); the cursor is closed by
        // try-with-resources on both paths.
        try (Cursor c = Instances.query(ctx.getContentResolver(),
                new String[] { Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN },
                now, now + 2 * 86400000L)) {
            JSONArray out = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < merged.length(); i++) {
                out.put(merged.get(i));
                ids.add(merged.getJSONObject(i).optString("id"));
            }
            while (c.moveToNext()) {
                long begin = c.getLong(2);
                // The event id and the start time together make each occurrence distinct, e.g.
                // event 7 starting at 1000 gives "cal_7_1000".
                String id = "cal_" + c.getLong(0) + "_" + begin;
                // add returns false for an id already in merged or already added, so that instance
                // is skipped.
                if (!ids.add(id)) continue;
                out.put(new JSONObject().put("id", id).put("title", c.getString(1))
                    .put("kind", "eventos").put("rule", "none").put("status", "active")
                    .put("next_at", SyncEngine.isoOf(begin))
                    .put("at_local", fLoc.format(new Date(begin))));
            }
            // Any failure, such as the query or a JSON error, returns the input untouched, never a
            // partial list.
            return out;
        } catch (Exception e) { return merged; }
    }

    /** Una alarma exacta por item `active` con next_at por delante; las de
     *  los que ya no están se cancelan. */
    static void scheduleAll(Context ctx, JSONArray merged) throws Exception {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        SharedPreferences p = RecApi.prefs(ctx);
        Set<String> set = new HashSet<>();
        for (int i = 0; i < merged.length(); i++) {
            JSONObject r = merged.getJSONObject(i);
            if (!"active".equals(r.optString("status"))) continue;
            long at;
            // A missing or unparseable next_at skips the item, so it gets no alarm.
            try { at = SyncEngine.parseIso(r.optString("next_at", "")); } catch (Exception e) { continue; }
            if (at <= System.currentTimeMillis()) continue;
            String id = r.optString("id");
            // The PendingIntent for an id matches by its action, so calling this again for the
            // same id replaces its alarm instead of adding a second one.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(ctx, id, r));
            set.add(id);
        }
        // Alarm matching ignores extras, so an empty JSONObject is enough to rebuild the
        // PendingIntent and cancel it.
        for (String id : p.getStringSet("alarm_ids", new HashSet<String>()))
            if (!set.contains(id)) am.cancel(alarm(ctx, id, new JSONObject()));
        // The new set replaces the old one, so the next call cancels exactly what this one
        // skipped.
        p.edit().putStringSet("alarm_ids", set).apply();
    }

    /**
     * The request code is always 0; only the rec:<id> action tells the PendingIntents apart, and
     * FLAG_UPDATE_CURRENT refreshes the title and note extras.
     */
    private static PendingIntent alarm(Context ctx, String id, JSONObject r) {
        Intent i = new Intent(ctx, AlarmScheduler.class).setAction("rec:" + id)
            .putExtra("id", id).putExtra("title", r.optString("title")).putExtra("note", r.optString("note"));
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Alarma disparada: guarda `fired_<id>` y avisa con título y nota. */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String id = intent.getStringExtra("id");
        RecApi.prefs(ctx).edit().putLong("fired_" + id, System.currentTimeMillis()).apply();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same id changes nothing but its name, so
        // it is safe to repeat on every alarm.
        nm.createNotificationChannel(new NotificationChannel("recordatorios",
            ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // The notification id is the hash of the reminder id, so an id that fires again replaces
        // its earlier notification.
        nm.notify(id.hashCode(), new Notification.Builder(ctx, "recordatorios")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("note"))
            .setAutoCancel(true)
            .build());
    }
}
