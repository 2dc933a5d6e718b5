package com.pelmevex.recordatorios;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget de HOY: muestra lo que writeWidget guardó y sincroniza en cada
 *  actualización. */
public class RecWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        try { refreshAll(ctx); } catch (Exception ignored) {}
        // La sincronización va fuera del hilo principal; su applyLocal
        // refresca el widget al terminar.
        final PendingResult pending = goAsync();
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try { SyncEngine.runOnce(app, "widget"); }
            finally { if (pending != null) pending.finish(); }
        }).start();
    }

    /** Pinta en todos los widgets `widget_reminders` (emoji, hora y título
     *  en el color del item) y "+N más" de `widget_more`. */
    static void refreshAll(Context ctx) throws Exception {
        SharedPreferences p = RecApi.prefs(ctx);
        JSONArray items = new JSONArray(p.getString(SyncEngine.WIDGET_KEY, "[]"));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            int start = sb.length();
            sb.append(o.optString("emoji")).append(' ').append(o.optString("when"))
              .append("  ").append(o.optString("title")).append('\n');
            sb.setSpan(new ForegroundColorSpan(Color.parseColor(o.optString("color"))), start, sb.length(), 0);
        }
        String more = p.getString("widget_more", "0");
        if (Integer.parseInt(more) > 0) sb.append(ctx.getString(R.string.widget_mas, more));
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.lista, sb);
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        mgr.updateAppWidget(mgr.getAppWidgetIds(new ComponentName(ctx, RecWidgetProvider.class)), views);
    }
}
