/*
 * Static helpers: a lowercase hex MD5 of a UTF-8 string, a device label, the connection limit and
 * lifetime kept in SharedPreferences under "maxConnect" and "lifetime", and a one-time copy of the
 * bundled CA certificate into filesDir/certs, which CharonVpnService loads at connect.
 */
package com.ixlenia.fishvpn.utils;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.ixlenia.fishvpn.logic.FishVPNApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.json.JSONObject;

/**
 * Helpers for hashing, device info, server-side limits and the CA certificate.
 */
public final class Utils {
    public static final String CA_ASSET = "ca.pem";
    public static final String CERT_DIR = "certs";

    private Utils() {
    }

    public static String MD5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-sensitive check: maker "Maker" with model "Maker X1" gives "Maker X1", while model
        // "X1" gives "Maker X1" by joining the two.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static int getMaxConnectNummber(SharedPreferences prefs) {
        // 100 is the fallback until setupSystemControl stores a server value.
        return prefs.getInt("maxConnect", 100);
    }

    public static void setupSystemControl(SharedPreferences prefs, JSONObject sc) {
        if (sc == null) {
            return;
        }
        // Each opt call falls back to the value already saved, so a key missing from sc keeps the
        // stored one. A null lifetime passed to putString removes the key, so it stays absent when
        // neither source has it.
        String lifetime = prefs.getString("lifetime", null);
        prefs.edit()
                .putString("lifetime", sc.optString("lifetime", lifetime))
                .putInt("maxConnect", sc.optInt("max", getMaxConnectNummber(prefs)))
                .apply();
    }

    public static void importCaByName(SharedPreferences prefs, AssetManager assets) {
        // Runs at most once per install: caAlias is stored only after the file is written, so a
        // failed import is tried again on the next call.
        if (prefs.getString("caAlias", null) != null) {
            return;
        }
        try (InputStream in = assets.open(CA_ASSET)) {
            // Parsing and re-encoding means the stored file is DER whatever encoding the asset
            // uses.
            byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            // The alias is "local:" plus 40 hex digits of SHA-1 over the DER bytes, and it also
            // serves as the file name.
            String alias = "local:" + hex(MessageDigest.getInstance("SHA-1").digest(der));
            File dir = new File(FishVPNApplication.getContext().getFilesDir(), CERT_DIR);
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(dir, alias))) {
                out.write(der);
            }
            prefs.edit().putString("caAlias", alias).apply();
        } catch (IOException | CertificateException | NoSuchAlgorithmException e) {
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter renders a negative byte as unsigned, so every byte gives exactly two
            // lowercase digits: -1 gives "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
