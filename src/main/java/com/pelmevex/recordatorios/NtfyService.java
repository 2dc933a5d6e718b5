package com.pelmevex.recordatorios;

import android.content.Context;

/** Marcas de estado (st_sync, st_fail…) en el almacén de la app. */
public class NtfyService {

    /** Guarda la hora actual (ms) bajo `key`. */
    static void stamp(Context ctx, String key) {
        RecApi.prefs(ctx).edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
