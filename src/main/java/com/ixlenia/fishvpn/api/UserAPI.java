/*
 * Talks to the app's backend. Each request body is a hand-built JSON string, encrypted with
 * AESUtil and sent as an octet-stream POST. Each reply is decrypted and parsed as JSON with a
 * numeric "code", where 200 means success. Registration and login derive the same password from
 * the user name and send device details. Login also hands the reply's server list to ServerList
 * and returns its "sc" object. setupDefaultServers sends a built-in list down the same ServerList
 * path.
 */
package com.ixlenia.fishvpn.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.logic.FishVPNApplication;
import com.ixlenia.fishvpn.utils.AESUtil;
import com.ixlenia.fishvpn.utils.Utils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAPI {
    /**
     * One client per instance, reused by every post call.
     */
    private OkHttpClient client;

    public static final String TAG = "UserAPI";
    public static final MediaType stream = MediaType.parse("application/octet-stream");
    public static final String androidBaseURL = "http://203.0.113.10:3086";
    public static final String VERSION = "1.1.3";

    static public String getBaseURL(SharedPreferences prefs){
        // The key includes VERSION, so a base URL stored under an earlier VERSION value is ignored
        // and the default is used instead.
        return prefs.getString("baseUrl" + VERSION, androidBaseURL);
    }

    public UserAPI(){
        client = new OkHttpClient();
    }

    /**
     * Blocks until the reply arrives, so callers must be off the main thread; network errors
     * surface as IOException. Returns the body still encrypted, and callers decrypt it.
     */
    public String post(String url, String json) throws IOException {
        String encrypted = AESUtil.encrypt(json);
        RequestBody body = RequestBody.create(stream, encrypted);
        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("Content-Length", String.valueOf(encrypted.length()))
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    public boolean userRegister(SharedPreferences prefs, String userName){
        String url = getBaseURL(prefs) + "/xy/android/v3/register";

        String l = Locale.getDefault().getDisplayLanguage();
        // The password is MD5 of the name plus a fixed suffix, cut to characters 6 through 14 and
        // reversed. For a hash beginning "0123456789abcdef", substring(6,15) is "6789abcde" and
        // the password is "edcba9876". userLogin and SelectAlgorithm use the same derivation and
        // must stay in step with it.
        String pwd = Utils.MD5(userName + "1898");
        pwd = new StringBuilder(pwd.substring(6,15)).reverse().toString();
        final String de = Utils.getDeviceName();
        final String sn = Settings.Secure.getString(FishVPNApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final String av = android.os.Build.VERSION.RELEASE;
        // Null until IpAPI's background lookup has stored an address; concatenation then sends the
        // text null.
        final String ip = IpAPI.getUserIp(prefs);
        String group = "android";
        String json = "{\"name\": \""+userName+"\", \"pwd\": \""+pwd+"\", \"app\": \""+VERSION+"\", \"de\": \""+de+"\", \"l\": \""+l+"\", \"sn\": \"" + sn + "\", \"ip\": \""+ip+"\", \"av\": \"" + av + "\", \"group\": \""+group+"\"}";

        // A null decryption result, a network error, an unparsable reply or any code other than
        // 200 all end in false.
        try{
            String dt = AESUtil.decrypt(post(url, json));
            if(dt == null)
                return false;

            JSONObject obj = new JSONObject(dt);
            int code = obj.getInt("code");
            if (code == 200){
                return true;
            }
        }
        catch (IOException | JSONException e){
        }
        return false;
    }

    /**
     * Returns the "sc" object from a 200 reply and replaces the stored server list as a side
     * effect. Any failure returns null and leaves the list unchanged.
     */
    public JSONObject userLogin(SharedPreferences prefs, Context ctx, String userName){
        String url = getBaseURL(prefs) + "/xy/android/v3/login";

        String l = Locale.getDefault().getDisplayLanguage();
        String pwd = Utils.MD5(userName + "1898");
        pwd = new StringBuilder(pwd.substring(6, 15)).reverse().toString();
        final String de = Utils.getDeviceName();
        final String ip = IpAPI.getUserIp(prefs);
        String json = "{\"name\": \"" + userName + "\", \"pwd\": \"" + pwd + "\", " +
                "\"app\": \"" + VERSION + "\", \"de\": \"" + de + "\", \"l\": \"" + l + "\"}";

        try{
            String dt = AESUtil.decrypt(post(url, json));
            if(dt == null)
                return null;

            JSONObject obj = new JSONObject(dt);
            int code = obj.getInt("code");
            if (code == 200){
                JSONObject msg = obj.getJSONObject("msg");
                JSONObject sc = msg.getJSONObject("sc");
                JSONArray vpnList = msg.getJSONArray("vpn");

                // The list is stored before returning, so a caller that picks a server next sees
                // the fresh list.
                ServerList.setServerList(ctx, vpnList);

                return sc;
            }
        }
        catch (IOException | JSONException e){
        }
        return null;
    }

    /**
     * Parses a built-in list of seven servers and stores it as a login reply would. A parse
     * failure leaves the existing list untouched.
     */
    public void setupDefaultServers(Context ctx){
        String vpns = "{\"vpn\":[{\"ip\":\"203.0.113.11\",\"co\":\"us\",\"ci\":\"San Francisco\",\"st\":4,\"sid\":\"8080\",\"c\":15,\"con\":\"USA\"},{\"ip\":\"203.0.113.12\",\"co\":\"de\",\"ci\":\"Frankfurt\",\"st\":4,\"sid\":\"9999\",\"c\":4,\"con\":\"Germany\"},{\"ip\":\"203.0.113.13\",\"co\":\"ca\",\"ci\":\"Montreal\",\"st\":4,\"sid\":\"8080\",\"c\":9,\"con\":\"Canada\"},{\"ip\":\"203.0.113.14\",\"co\":\"sg\",\"ci\":\"Lion City\",\"st\":4,\"sid\":\"17011\",\"c\":10,\"con\":\"Singapore\"},{\"ip\":\"203.0.113.15\",\"co\":\"gb\",\"ci\":\"London\",\"st\":4,\"sid\":\"80\",\"c\":5,\"con\":\"UK\"},{\"ip\":\"203.0.113.16\",\"co\":\"nl\",\"ci\":\"Amsterdam\",\"st\":4,\"sid\":\"20011\",\"c\":6,\"con\":\"Netherlands\"},{\"ip\":\"203.0.113.17\",\"co\":\"in\",\"ci\":\"Guntur\",\"st\":4,\"sid\":\"8080\",\"c\":0,\"con\":\"India\"}]}";
        try{
            JSONObject obj = new JSONObject(vpns);
            JSONArray vpnList = obj.getJSONArray("vpn");

            ServerList.setServerList(ctx, vpnList);
        }
        catch (JSONException e){
        }
    }
}
