/*
 * Stores each value as a UTF-8 file named by its key under cacheDir/ACache; a JSONArray is saved
 * as its text and parsed back on read. I/O failures are swallowed, so a failed put leaves no data
 * or partial data, and reads return null for a missing, unreadable or unparseable entry.
 */
package com.ixlenia.fishvpn.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small file cache: one file per key in the app's cache folder.
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "ACache");
        // mkdirs returns false when the folder already exists; the result is ignored and the cache
        // is built either way.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        try (OutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    public String getAsString(String key) {
        File file = new File(dir, key);
        // A missing file reports length 0; opening it then throws FileNotFoundException, which is
        // an IOException, so the method returns null.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String s = getAsString(key);
        try {
            // Null from getAsString passes through; text that is not a JSON array also gives null.
            return s == null ? null : new JSONArray(s);
        } catch (JSONException e) {
            return null;
        }
    }
}
