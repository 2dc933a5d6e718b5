package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sincronización nativa contra el servidor sin abrir la UI: trae
 * recordatorios y eventos, los guarda en cache y actualiza widget y alarmas.
 */
public class SyncEngine {

    static final String CACHE_KEY = "rec_server_cache";
    static final String WIDGET_KEY = "widget_reminders";

    /** Igual que runOnce(ctx) pero deja constancia de quién lo llamó. */
    public static boolean runOnce(Context ctx, String origen) {
        try {
            // The diagnostic write uses apply() and swallows any error, so recording the caller
            // never stops or fails the sync.
            RecApi.prefs(ctx).edit().putString("diag_sync_origin",
                origen + " " + System.currentTimeMillis()).apply(); }
        catch (Exception ignored) {}
        return runOnce(ctx);
    }

    /** Sincroniza una vez. Devuelve true si trajo datos frescos y los
     *  aplicó (cache + widget + alarmas). */
    public static synchronized boolean runOnce(Context ctx) {
        try {
            // Vaciar la cola primero: si siguen quedando pendientes no se
            // trae nada del servidor.
            if (!RecApi.flushQueue(ctx)) {
                NtfyService.stamp(ctx, "st_fail");
                return false;
            }
            JSONObject r = new JSONObject(RecApi.request("GET", "reminders", null));
            AlarmScheduler.addSrvDeleted(ctx, r.optJSONArray("deleted"));
            // The server's deleted list is registered first. Then tombstones and the hide overlay
            // are applied, in that order, before anything is cached.
            JSONArray reminders = filterTombs(ctx, AlarmScheduler.dropDeleted(ctx, r.getJSONArray("reminders")));
            reminders = filterOverlay(ctx, reminders);
            // The cache holds only server reminders. Events are merged in afterwards and are never
            // part of CACHE_KEY.
            RecApi.prefs(ctx).edit().putString(CACHE_KEY, reminders.toString()).apply();
            // Los eventos se suman al set antes de aplicarlo localmente.
            applyLocal(ctx, mergeClearEvents(ctx, reminders));
            NtfyService.stamp(ctx, "st_sync");
            return true;
        } catch (Exception e) {
            NtfyService.stamp(ctx, "st_fail");
            return false;
        }
    }

    /** Añade los eventos (evt_*) que no estén ya entre los recordatorios.
     *  Los que aún no empezaron (o están en snooze) entran como `active`
     *  con `__event`; si su alerta ya venció se difiere 3 s, una sola vez.
     *  Los que ya empezaron y no terminaron entran como `fired` con `__ip`.
     *  Ante cualquier error devuelve la lista recibida. */
    static JSONArray mergeClearEvents(Context ctx, JSONArray merged) {
        try {
            JSONObject er = new JSONObject(RecApi.request("GET", "events", null));
            JSONArray events = er.getJSONArray("events");
            AlarmScheduler.addSrvDeleted(ctx, er.optJSONArray("deleted"));
            HashSet<String> serverIds = new HashSet<>();
            for (int i = 0; i < merged.length(); i++)
                serverIds.add(merged.getJSONObject(i).optString("id"));
            JSONArray out = new JSONArray();
            // Recordatorios PRIMERO; los eventos se añaden detrás.
            for (int i = 0; i < merged.length(); i++) out.put(merged.get(i));
            SimpleDateFormat fLoc = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm", Locale.US);
            fLoc.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
            SimpleDateFormat fIso = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);
            fIso.setTimeZone(TimeZone.getTimeZone("UTC"));
            final long now = System.currentTimeMillis();
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.getJSONObject(i);
                final String id = ev.optString("id");
                String note = ev.isNull("note") ? "" : ev.optString("note", "");
                if (!id.startsWith("evt_") || "evt_lock".equals(id)) continue;
                if (serverIds.contains(id)) continue;   // mismo evento, prima el recordatorio
                // Notes with these prefixes exclude the whole event, not just the note text.
                if (note.startsWith("enc1:") || note.startsWith("ver1:")) continue;
                if (ev.optBoolean("done", false)
                        || AlarmScheduler.isEvDone(ctx, id)) continue;
                String date = ev.optString("date", "");
                // A null or empty time means 09:00. The date is required, and events without one
                // are skipped.
                String time = (ev.isNull("time") || ev.optString("time", "").isEmpty())
                        ? "09:00" : ev.optString("time");
                if (date.isEmpty()) continue;
                long startMs;
                // The date and time are read as Caracas wall-clock time. Any unparseable value
                // skips only this event.
                try { startMs = fLoc.parse(date + "T" + time).getTime(); }
                catch (Exception e) { continue; }
                long alertMin = ev.isNull("alertMin") ? 0 : ev.optLong("alertMin", 0);
                // alertMin is in minutes before the start. For example, a start of 10:00 with
                // alertMin 15 gives an alert at 09:45. A null or missing value gives 0, meaning
                // alert at the start.
                long alertAt = startMs - alertMin * 60000L;
                long su = ev.isNull("snoozeUntil") ? 0 : ev.optLong("snoozeUntil", 0);
                if (su > now) {
                    // An active snooze wins even if the start has already passed. The event then
                    // stays `active` rather than becoming in progress, and end_at is omitted
                    // below.
                    alertAt = su;                       // se respeta el snooze siempre
                } else if (startMs <= now) {
                    // Inicio ya pasado: solo entra como "en curso" mientras
                    // no haya terminado.
                    long dur = ev.isNull("dur") ? 60 : Math.max(1, ev.optLong("dur", 60));
                    long endMs = startMs + dur * 60000L;
                    if (now < endMs) {
                        JSONObject rr = new JSONObject();
                        rr.put("id", id);
                        rr.put("title", ev.optString("title", "Evento"));
                        rr.put("kind", ev.isNull("kind") ? "eventos" : ev.optString("kind", "eventos"));
                        rr.put("rule", "none");
                        rr.put("status", "fired");
                        // For an in-progress event, next_at is the start time, so it sorts and
                        // shows at when it began.
                        rr.put("next_at", fIso.format(new Date(startMs)));
                        rr.put("at_local", date + "T" + time);
                        rr.put("note", "");
                        rr.put("__event", true);
                        rr.put("__ip", true);
                        rr.put("end_at", fIso.format(new Date(endMs)));
                        rr.put("dur", dur);
                        out.put(rr);
                    }
                    continue;
                } else if (alertAt <= now) {
                    // The key includes alertAt, so each alert time is deferred at most once. If
                    // the event's time or alertMin changes, alertAt changes too and the new alert
                    // can be deferred again.
                    String firedKey = "evc_fired_" + id + "_" + alertAt;
                    if (RecApi.prefs(ctx).getBoolean(firedKey, false)) continue;
                    // alerta nativa recién disparada (<60s) → no re-agendar
                    if (RecApi.prefs(ctx).getLong("fired_" + id, 0) >= alertAt - 60000) continue;
                    RecApi.prefs(ctx).edit().putBoolean(firedKey, true).apply();
                    // A past-due alert is rescheduled 3 s from now instead of being dropped, so it
                    // still fires once.
                    alertAt = now + 3000;               // diferido 3s
                }
                JSONObject rr = new JSONObject();
                rr.put("id", id);
                rr.put("title", ev.optString("title", "Evento"));
                rr.put("kind", ev.isNull("kind") ? "eventos" : ev.optString("kind", "eventos"));
                rr.put("rule", "none");
                rr.put("status", "active");
                rr.put("next_at", fIso.format(new Date(alertAt)));
                rr.put("at_local", date + "T" + time);
                rr.put("note", (note.isEmpty() ? "" : note + " \u00b7 ") + "Empieza a las " + time);
                rr.put("__event", true);
                long dur = ev.isNull("dur") ? 60 : Math.max(1, ev.optLong("dur", 60));
                rr.put("dur", dur);
                // Sin snooze vigente: fin = inicio + duración.
                if (su <= now)
                    rr.put("end_at", fIso.format(new Date(startMs + dur * 60000L)));
                out.put(rr);
            }
            return out;
        } catch (Exception e) { return merged; }   // peor caso = lista sin eventos
    }

    /** Oculta lo borrado localmente (`rec_tomb`) durante 30 días desde el
     *  borrado. */
    static JSONArray filterTombs(Context ctx, JSONArray a) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String raw = p.getString("rec_tomb", null);
            if (raw == null) return a;
            JSONObject tb = new JSONObject(raw);
            long now = System.currentTimeMillis();
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                long ts = tb.optLong(r.optString("id"), 0);
                // The 30L keeps the math in long. 30 × 86,400,000 = 2,592,000,000 ms, which
                // overflows int. An id with no tomb (ts 0) is always kept.
                if (ts <= 0 || now - ts >= 30L * 86400000L) out.put(r);
            }
            return out;
        } catch (Exception e) { return a; }
    }

    /** Firma de un recordatorio: status|next_at|at_local|title. */
    static String sigOf(JSONObject r) {
        return r.optString("status") + "|" + r.optString("next_at", "") + "|"
            + r.optString("at_local", "") + "|" + r.optString("title", "");
    }

    /** Oculta lo marcado con `hide` en `rec_ov` mientras su firma no cambie
     *  y no hayan pasado 7 días desde la marca. */
    static JSONArray filterOverlay(Context ctx, JSONArray a) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            String raw = p.getString("rec_ov", null);
            if (raw == null) return a;
            JSONObject ov = new JSONObject(raw);
            long now = System.currentTimeMillis();
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject r = a.getJSONObject(i);
                JSONObject e = ov.optJSONObject(r.optString("id"));
                if (e == null || !e.optBoolean("hide", false)) { out.put(r); continue; }
                // A changed signature means the item differs from what was hidden, so it is shown
                // again.
                if (!sigOf(r).equals(e.optString("sig"))) { out.put(r); continue; }
                // A missing ts reads as 0, so the 7-day check passes and the item is shown.
                if (now - e.optLong("ts", 0) >= 7L * 86400000L) { out.put(r); continue; }
            }
            return out;
        } catch (Exception e) { return a; }
    }

    /** ISO-UTC con milisegundos. */
    static String isoOf(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    public static void applyLocal(Context ctx, JSONArray merged) {
        // Eventos del calendario nativo ANTES de widget y alarmas: todos
        // los consumidores ven el set completo.
        merged = AlarmScheduler.withEv(ctx, merged);
        try {
            writeWidget(ctx, merged);
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignored) {}
        try {
            AlarmScheduler.scheduleAll(ctx, merged);
        } catch (Exception ignored) {}
    }

    // kind → {emoji, color}
    static final Map<String, String[]> KIND_UI = new HashMap<String, String[]>() {{
        put("personal", new String[] { "\ud83c\udfe0", "#4da3ff" });
        put("arbitral", new String[] { "\u26bd", "#ff5a5a" });
        put("salud",    new String[] { "\u2764\ufe0f", "#4da3ff" });
        put("eventos",  new String[] { "\ud83c\udf89", "#4cd964" });
        put("finanzas", new String[] { "\ud83d\udcb3", "#ff9e7d" });
    }};

    /** Widget de HOY: activos de hoy, vencidos recientes y eventos en curso,
     *  ordenados por hora, máx 5; el excedente va a "widget_more". */
    static void writeWidget(Context ctx, JSONArray merged) throws Exception {
        JSONArray items = new JSONArray();
        SimpleDateFormat fmtTime =
            new SimpleDateFormat("h:mm a", new Locale("es", "VE"));
        fmtTime.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        // Fecha local de HOY en Caracas como clave 'YYYY-MM-DD'.
        SimpleDateFormat fmtDay =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmtDay.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        String today = fmtDay.format(new Date());
        ArrayList<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < merged.length(); i++) all.add(merged.getJSONObject(i));
        Collections.sort(all, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                String ta = a.isNull("next_at") ? "~" : a.optString("next_at", "~");
                String tb = b.isNull("next_at") ? "~" : b.optString("next_at", "~");
                // "~" sorts after digits, so entries without next_at go last.
                return ta.compareTo(tb);   // ISO UTC: orden de texto = orden temporal
            }
        });
        int total = 0;
        for (int i = 0; i < all.size(); i++) {
            JSONObject r = all.get(i);
            String status = r.optString("status");
            // Entran los active, los fired que no son eventos y los eventos
            // en curso (fired con __ip).
            if (!("active".equals(status)
                    || ("fired".equals(status)
                        && (!r.optString("id").startsWith("evt_")
                            || r.optBoolean("__ip", false))))) continue;
            String iso = r.isNull("next_at") ? "" : r.optString("next_at", "");
            if (iso.isEmpty()) continue;
            long ms;
            try { ms = parseIso(iso); } catch (Exception e) { continue; }
            // Recordatorios vencidos hace más de 30 min: fuera.
            if (!r.optBoolean("__ip", false)
                    && !r.optString("id").startsWith("evt_")
                    && ms < System.currentTimeMillis() - 30L * 60000L) continue;
            // Only items whose time falls on today's Caracas date are kept. In-progress events are
            // included only if they started today.
            if (!fmtDay.format(new Date(ms)).equals(today)) continue;
            String kind = r.optString("kind", "personal");
            // An unknown kind takes the personal emoji and color, but the original kind is still
            // written to the item.
            String[] ui = KIND_UI.containsKey(kind) ? KIND_UI.get(kind) : KIND_UI.get("personal");
            // Emoji inicial del título, o el del kind si no tiene.
            String title = r.optString("title");
            String[] split = splitEmoji(title, ui);
            JSONObject o = new JSONObject();
            o.put("kind", kind);
            o.put("emoji", split[0]);
            o.put("title", split[1]);
            o.put("when", fmtTime.format(new Date(ms)));
            o.put("color", ui[1]);
            if (r.optString("id").startsWith("evt_")) o.put("tipo", "ev"); // marca eventos
            o.put("id", r.optString("id"));
            o.put("next_at", iso);
            o.put("status", r.optString("status"));
            o.put("rule", r.optString("rule", "none"));
            if (r.optString("id").startsWith("evt_")
                    && !r.optString("end_at", "").isEmpty())
                o.put("end_at", r.optString("end_at"));
            o.put("at_local", r.optString("at_local", ""));
            // Se guardan 5 como máximo; el resto solo se cuenta.
            if (items.length() < 5) { items.put(o); total++; }
            else total++;
        }
        // "+N más" = contadas − mostradas. Commit síncrono: el provider se
        // refresca justo después y lee estas claves.
        RecApi.prefs(ctx).edit()
            .putString(WIDGET_KEY, items.toString())
            .putInt("st_widn", items.length())
            .putString("widget_more", Integer.toString(Math.max(0, total - items.length())))
            .commit();
    }

    /** Parsea un next_at/ISO UTC ('…Z') a epoch con los primeros 19
     *  caracteres; lo que no encaje lanza excepción (el caller salta). */
    static long parseIso(String iso) throws Exception {
        SimpleDateFormat f =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The first 19 characters are yyyy-MM-ddTHH:mm:ss, which drops milliseconds and the Z. A
        // shorter string is passed as is and makes parse throw.
        String base = iso.length() >= 19 ? iso.substring(0, 19) : iso;
        return f.parse(base).getTime();
    }

    // [emoji, resto] — sin emoji inicial queda el emoji por defecto
    static String[] splitEmoji(String title, String[] def) {
        String emoji = def[0], rest = title;
        if (title != null && !title.isEmpty()) {
            int i = 0, len = title.length();
            while (i < len) {
                int cp = title.codePointAt(i);
                // The variation selector U+FE0F and the zero-width joiner U+200D are included so
                // that composed emoji stay in one leading prefix.
                if (cp == 0xFE0F || cp == 0x200D
                        || Character.getType(cp) == Character.OTHER_SYMBOL) { i += Character.charCount(cp); continue; }
                break;
            }
            if (i > 0) {
                int j = i;
                while (j < len && Character.isWhitespace(title.charAt(j))) j++;
                String pfx = title.substring(0, i).trim();
                // If the title is only emoji, rest keeps the whole title, so the widget never
                // shows an empty title.
                if (!pfx.isEmpty()) { emoji = pfx; rest = title.substring(j).length() == 0 ? title : title.substring(j); }
            }
        }
        return new String[] { emoji, rest };
    }
}
