package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Acceso al servidor (dirección en el ajuste `api_base`) y al almacén de
 *  la app, el SharedPreferences "CapacitorStorage". */
public class RecApi {

    // Contexto de la app, para que request() lea `api_base` sin recibirlo.
    private static Context app;

    static SharedPreferences prefs(Context ctx) {
        app = ctx.getApplicationContext();
        return app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    /** Llama a `<api_base><path>` y devuelve el cuerpo; lanza si falla o
     *  si la respuesta no es 2xx. */
    static String request(String method, String path, String body) throws IOException {
        String base = app == null ? null : prefs(app).getString("api_base", null);
        if (base == null) throw new IOException("api_base sin configurar");
        HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/*$", "/") + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) throw new IOException(method + " " + path + ": HTTP " + code);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Reenvía la cola `rec_queue` en orden; lo que falla y lo que le sigue
     *  queda en la cola. true solo si la cola quedó vacía. */
    static boolean flushQueue(Context ctx) throws Exception {
        SharedPreferences p = prefs(ctx);
        JSONArray q = new JSONArray(p.getString("rec_queue", "[]"));
        int i = 0;
        try {
            for (; i < q.length(); i++) {
                JSONObject op = q.getJSONObject(i);
                request(op.getString("method"), op.getString("path"),
                        op.isNull("body") ? null : op.get("body").toString());
            }
        } catch (Exception e) { /* queda para la próxima sincronización */ }
        JSONArray rest = new JSONArray();
        for (int j = i; j < q.length(); j++) rest.put(q.get(j));
        p.edit().putString("rec_queue", rest.toString()).commit();
        return rest.length() == 0;
    }
}
