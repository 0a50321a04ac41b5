/*
 * Converts a flat JSON object into an Android Bundle, copying boolean, int, double, string and
 * long values under their keys. Any other value, such as a nested object, an array or JSON null,
 * is skipped. A null input gives null, and if iteration throws, the partly filled bundle is
 * returned.
 */
package com.drarania.unity.purchase;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public class Utils {

    public static Bundle transformJsonToBundle(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        Bundle bundle = new Bundle();
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object object = jsonObject.get(key);
                if (object instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) object);
                    continue;
                }
                if (object instanceof Integer) {
                    bundle.putInt(key, (Integer) object);
                    continue;
                }
                if (object instanceof Double) {
                    bundle.putDouble(key, (Double) object);
                    continue;
                }
                if (object instanceof String) {
                    bundle.putString(key, (String) object);
                    continue;
                }
                // org.json yields Long for integers too large for int, so those values arrive
                // here.
                if (object instanceof Long) {
                    bundle.putLong(key, (Long) object);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bundle;
    }
}
