/*
 * Prints the Android side of the flow without asserting anything. It inserts a calendar event two
 * hours ahead into the stub, takes api_base from the system property, and places the widget so
 * that onUpdate syncs in the background. It then prints the widget text, every scheduled alarm,
 * and the notifications posted after the earliest alarm fires. A failed sync shows up as text in
 * the output instead of failing the test.
 */
package com.pelmevex.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.TextView;

import calendar.CalendarStub;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Ejemplo de arranque (README): la parte del sistema Android y nada más.
 *  mvn test -Dtest=StartExample -Dapi_base=http://127.0.0.1:PUERTO/ */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarStub.class, CalendarContract.AUTHORITY);
        ContentValues cita = new ContentValues();
        cita.put(Events.TITLE, "Cita del calendario");
        // 7,200,000 ms is two hours ahead, inside the two-day window. Without DTEND, the stub
        // treats the start as the end.
        cita.put(Events.DTSTART, System.currentTimeMillis() + 7200000L);
        ctx.getContentResolver().insert(Events.CONTENT_URI, cita);
        SharedPreferences p = RecApi.prefs(ctx);
        // If the property is missing, a null value removes api_base, so every server request
        // throws.
        p.edit().putString("api_base", System.getProperty("api_base")).commit();

        // El launcher coloca el widget: onUpdate muestra lo guardado y sincroniza.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(mgr).createWidget(RecWidgetProvider.class, R.layout.widget);
        // Waits up to 600 × 50 ms = 30 s for the background sync to stamp a result.
        for (int i = 0; i < 600 && !p.contains("st_sync") && !p.contains("st_fail"); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Sync " + (p.contains("st_sync") ? "ok" : "FALLÓ") + "\nWidget:\n"
            + ((TextView) shadowOf(mgr).getViewFor(id).findViewById(R.id.lista)).getText() + "\nAlarmas:");
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            System.out.println("  " + SyncEngine.isoOf(a.getTriggerAtMs()) + "  "
                + shadowOf(a.operation).getSavedIntent().getStringExtra("title"));
        // Fires the alarm that is due first, then idles the looper so onReceive posts its
        // notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("Notificación: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " | " + n.extras.getString(Notification.EXTRA_TEXT));
    }
}
