/*
 * Tests the sync, alarm and widget code under Robolectric against a local HTTP server started from
 * stubs/server.py once per JVM. The server's port is read from its first line of output and stored
 * as api_base before each test. Helpers build reminder and event JSON, queue operations and hide
 * overrides, and read scheduled alarms and widget text back from Robolectric shadows. The server
 * keeps whatever earlier tests posted, while the app's preferences start empty in every test.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.TextView;

import calendar.CalendarStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Pruebas contra el servidor de stubs/, con `api_base` apuntando a él. */
@RunWith(RobolectricTestRunner.class)
public class RecordatoriosTest {
    static final long MIN = 60000L, DAY = 86400000L;
    /**
     * base is static because JUnit creates a new instance for each test; this lets all tests share
     * one server.
     */
    static String base;
    final Context ctx = RuntimeEnvironment.getApplication();
    final long now = System.currentTimeMillis();
    SharedPreferences p;

    @Before
    public void apiBase() throws Exception {
        if (base == null) {
            // The argument 0 is passed to the server, and the next lines read the port it prints.
            Process srv = new ProcessBuilder("python3", "stubs/server.py", "0").start();
            // The shutdown hook stops the server process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(srv::destroy));
            base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(srv.getInputStream())).readLine() + "/";
        }
        // prefs also stores the application context that RecApi.request uses to read api_base, so
        // it must run before any request.
        p = RecApi.prefs(ctx);
        p.edit().putString("api_base", base).commit();
    }

    static JSONObject rem(String id, String status, long at) throws Exception {
        return new JSONObject().put("id", id).put("title", "R " + id).put("kind", "personal")
            .put("rule", "none").put("status", status).put("next_at", SyncEngine.isoOf(at));
    }

    /** Evento del servidor que empieza en `start` (hora de Caracas, al minuto). */
    static JSONObject ev(String id, long start) throws Exception {
        // Formats the start in Caracas time as "yyyy-MM-dd HH:mm" and splits it at the space, e.g.
        // "… 14:05" gives a date part and "14:05"; the seconds are dropped.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        String[] dt = f.format(new Date(start)).split(" ");
        return new JSONObject().put("id", id).put("title", "E " + id).put("date", dt[0]).put("time", dt[1]);
    }

    static JSONObject op(String method, String path, JSONObject body) throws Exception {
        return new JSONObject().put("method", method).put("path", path).put("body", body);
    }

    static JSONObject byId(JSONArray a, String id) throws Exception {
        // Returns the first item with that id, or null if none has it.
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).optString("id"))) return a.getJSONObject(i);
        return null;
    }

    /** id → título de cada alarma programada. */
    TreeMap<String, String> alarms() {
        // A TreeMap sorted by id makes keySet and values print in a fixed order; two alarms with
        // the same id keep only the last one.
        TreeMap<String, String> out = new TreeMap<>();
        for (ScheduledAlarm a : shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            out.put(i.getStringExtra("id"), i.getStringExtra("title"));
        }
        return out;
    }

    /** Coloca el widget como el launcher y espera a que termine su sincronización. */
    String placeWidget() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(mgr).createWidget(RecWidgetProvider.class, R.layout.widget);
        // Waits up to 200 × 50 ms = 10 s for the background sync to write st_sync or st_fail, then
        // runs the work queued on the main looper.
        for (int i = 0; i < 200 && !p.contains("st_sync") && !p.contains("st_fail"); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) shadowOf(mgr).getViewFor(id).findViewById(R.id.lista)).getText().toString();
    }

    // --- Sincronización (SyncEngine, RecApi) ---

    static JSONObject hide(String sig, long ts) throws Exception {
        return new JSONObject().put("hide", true).put("sig", sig).put("ts", ts);
    }

    @Test
    public void runOnceWithOrigin_replaysQueueFiltersCachesAndJoinsEvents() throws Exception {
        // Nine slots so that r[i] is reminder "s"+i; r[0] stays unused.
        JSONObject[] r = new JSONObject[9];
        for (int i = 1; i < 9; i++) r[i] = rem("s" + i, "active", now + DAY);
        for (int i = 2; i < 9; i++) RecApi.request("POST", "reminders", r[i].toString());
        RecApi.request("DELETE", "reminders/s4", null);
        AlarmScheduler.addSrvDeleted(ctx, new JSONArray().put("s5"));   // borrado en una sincronización anterior
        RecApi.request("POST", "events", ev("evt_s", now + DAY).toString());
        // s1 llega solo por la cola; s4 vuelve por una escritura vieja pero el servidor lo borró.
        // Tumbas: s2 (29 días) se oculta, s6 (31) no. Ocultos: s3 sí; s7 (otra firma) y s8 (8 días) no.
        p.edit().putString("rec_queue", new JSONArray().put(op("POST", "reminders", r[1]))
                .put(op("POST", "reminders", r[4])).toString())
            .putString("rec_tomb", new JSONObject().put("s2", now - 29 * DAY).put("s6", now - 31 * DAY).toString())
            .putString("rec_ov", new JSONObject().put("s3", hide(SyncEngine.sigOf(r[3]), now))
                .put("s7", hide("otra", now)).put("s8", hide(SyncEngine.sigOf(r[8]), now - 8 * DAY)).toString())
            .commit();

        assertTrue(SyncEngine.runOnce(ctx, "prueba"));

        assertEquals("[]", p.getString("rec_queue", null));
        String cache = p.getString(SyncEngine.CACHE_KEY, "");
        // Only s1, s6, s7 and s8 may be in the cache. For example, i=2 gives "1678".contains("2")
        // false, so s2's JSON must be absent.
        for (int i = 1; i < 9; i++) assertEquals("s" + i, "1678".contains("" + i), cache.contains(r[i].toString()));
        assertTrue(p.getString("diag_sync_origin", "").startsWith("prueba "));
        assertTrue(p.getLong("st_sync", 0) >= now);
        // Both alarms exist because their next_at is one day ahead and both are active.
        assertTrue(alarms().containsKey("s1") && alarms().containsKey("evt_s"));
    }

    @Test
    public void failedQueueEntry_keepsItAndWhatFollowsAndSkipsTheFetch() throws Exception {
        // The PUT to a missing id fails, so replay stops there and the POST of q2 is never sent.
        p.edit().putString("rec_queue", new JSONArray().put(op("PUT", "reminders/no_existe", new JSONObject()))
                .put(op("POST", "reminders", rem("q2", "active", now))).toString()).commit();

        assertFalse(SyncEngine.runOnce(ctx));

        // Both operations stay in the queue: the one that failed and the one after it.
        assertEquals(2, new JSONArray(p.getString("rec_queue", null)).length());
        assertFalse(RecApi.request("GET", "reminders", null).contains("q2"));
        // No cache is written because the fetch is skipped after the queue fails.
        assertFalse(p.contains(SyncEngine.CACHE_KEY));
        assertTrue(p.contains("st_fail"));
    }

    @Test
    public void mergeClearEvents_rules() throws Exception {
        // Each event exercises one rule: snoozed, alert due soon, in progress, ended, done, and an
        // id already held as a local reminder.
        for (JSONObject e : new JSONObject[] {
                ev("evt_m_snooze", now - 10 * MIN).put("snoozeUntil", now + 5 * MIN),
                ev("evt_m_due", now + 10 * MIN).put("alertMin", 15),
                ev("evt_m_ip", now - 10 * MIN).put("dur", 60),
                ev("evt_m_ended", now - 120 * MIN).put("dur", 60),
                ev("evt_m_done", now + DAY).put("done", true),
                ev("evt_m_dup", now + DAY) })
            RecApi.request("POST", "events", e.toString());
        JSONArray reminders = new JSONArray().put(rem("evt_m_dup", "fired", now));

        JSONArray out = SyncEngine.mergeClearEvents(ctx, reminders);

        assertEquals(reminders.get(0), out.get(0));
        // Splitting on the quoted id gives 2 pieces only if the id appears exactly once, so the
        // server event did not add a second copy.
        assertEquals(2, out.toString().split("\"evt_m_dup\"").length);
        JSONObject snooze = byId(out, "evt_m_snooze"), ip = byId(out, "evt_m_ip");
        assertTrue(snooze.getString("status").equals("active") && !snooze.has("end_at"));
        long due = SyncEngine.parseIso(byId(out, "evt_m_due").getString("next_at"));
        // The due alert is moved to a time after the test started and no later than 3 s after this
        // check.
        assertTrue(due > now && due <= System.currentTimeMillis() + 3000);
        assertTrue(ip.getString("status").equals("fired") && ip.getBoolean("__ip"));
        assertNull(byId(out, "evt_m_ended"));
        assertNull(byId(out, "evt_m_done"));
        // El aviso vencido se difiere una sola vez.
        assertNull(byId(SyncEngine.mergeClearEvents(ctx, reminders), "evt_m_due"));
    }

    // --- Calendario y alarmas (AlarmScheduler) ---

    @Test
    public void applyLocal_joinsUpcomingCalendarEventsAndSchedulesThem() {
        // Registers the in-memory stub as the calendar authority, so withEv queries it.
        Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
        // One event starts in 60 minutes and one in 3 days; the titles become "Dentista 0" and
        // "Dentista 3" by whole days, and only the first falls inside the two-day window.
        for (long start : new long[] { now + 60 * MIN, now + 3 * DAY }) {
            ContentValues v = new ContentValues();
            v.put(Events.TITLE, "Dentista " + (start - now) / DAY);
            v.put(Events.DTSTART, start);
            v.put(Events.DTEND, start + 30 * MIN);
            ctx.getContentResolver().insert(Events.CONTENT_URI, v);
        }
        SyncEngine.applyLocal(ctx, new JSONArray());
        assertEquals("[Dentista 0]", alarms().values().toString());
    }

    @Test
    public void scheduleAll_onlyUpcomingActive_firesRecordsNotifies_andCancelsTheRemoved() throws Exception {
        // Of the three items, only evt_f is both active and in the future; b is past and c is
        // fired.
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(rem("evt_f", "active", now + MIN).put("note", "Nota"))
            .put(rem("b", "active", now - MIN)).put(rem("c", "fired", now + 60 * MIN)));
        assertEquals("[evt_f]", alarms().keySet().toString());
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Firing delivers the broadcast, and idling the main looper runs onReceive.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(p.getLong("fired_evt_f", 0) >= now);
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Title and note come from the extras that alarm() put into the intent.
        assertEquals("R evt_f|Nota", n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
        // Su aviso, ya vencido, no se vuelve a diferir en la próxima sincronización.
        RecApi.request("POST", "events", ev("evt_f", now + 10 * MIN).put("alertMin", 15).toString());
        assertNull(byId(SyncEngine.mergeClearEvents(ctx, new JSONArray()), "evt_f"));
        // alarm_ids still holds evt_f, so scheduling an empty list cancels it.
        AlarmScheduler.scheduleAll(ctx, new JSONArray());
        assertTrue(alarms().isEmpty());
    }

    // --- Widget (RecWidgetProvider, writeWidget) ---

    @Test
    public void placedWidget_syncsAndShowsTodaysReminders() throws Exception {
        RecApi.request("POST", "reminders", rem("w1", "active", now).put("title", "\ud83d\uded2 Compras").toString());
        String shown = placeWidget();
        assertTrue(p.contains("st_sync"));
        assertTrue(shown, shown.contains("\ud83d\uded2 ") && shown.contains("Compras"));
    }

    @Test
    public void writeWidget_rules() throws Exception {
        // Sets only the hour and minute, so "today" is local midnight plus the current seconds and
        // milliseconds.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Caracas"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        long today = c.getTimeInMillis();
        JSONArray set = new JSONArray()
            .put(rem("evt_ip", "fired", today).put("__ip", true).put("title", "Reuni\u00f3n").put("kind", "eventos"))
            .put(rem("evt_a1", "active", today + MIN).put("title", "\u26bd Partido"))
            .put(rem("evt_a2", "active", today + 2 * MIN).put("kind", "otro"))
            .put(rem("evt_tomorrow", "active", today + DAY + MIN))
            .put(rem("old", "active", now - 31 * MIN));
        // Adds evt_a3 to evt_a6. That makes seven items for today (the in-progress event, a1 to
        // a6), while evt_tomorrow and old are left out.
        for (int i = 3; i <= 6; i++) set.put(rem("evt_a" + i, "active", today + i * MIN));

        SyncEngine.writeWidget(ctx, set);

        JSONArray w = new JSONArray(p.getString(SyncEngine.WIDGET_KEY, null));
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < w.length(); i++) {
            JSONObject o = w.getJSONObject(i);
            got.append(o.getString("emoji")).append(o.getString("title")).append(o.getString("color")).append(' ');
        }
        // Five items are shown in time order: the in-progress event, then a1 to a4. The
        // in-progress event's color differs from the others.
        assertEquals("\ud83c\udf89Reuni\u00f3n#4cd964 \u26bdPartido#4da3ff \ud83c\udfe0R evt_a2#4da3ff "
            + "\ud83c\udfe0R evt_a3#4da3ff \ud83c\udfe0R evt_a4#4da3ff ", got.toString());
        assertEquals(5, p.getInt("st_widn", 0));
        // Sin `api_base` la sincronización falla y el widget muestra lo guardado.
        p.edit().remove("api_base").commit();
        // The two remaining items for today (a5 and a6) appear as the "+2 más" line after the
        // stored list.
        assertTrue(placeWidget().endsWith("\n+2 m\u00e1s"));
        assertTrue(p.contains("st_fail"));
    }
}
