// Stand-in for the app's API server (register, login) and for the httpbin.org IP echo (/get).
package apiserver;

import com.ixlenia.fishvpn.utils.AESUtil;
import com.ixlenia.fishvpn.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final HttpServer server;
    private final JSONArray vpn;
    private final Map<String, String> pwds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> ips = new ConcurrentHashMap<String, String>();
    private volatile String lifetime = "30";
    private volatile int max = 100;

    public ApiServer(int port) throws IOException {
        try {
            vpn = new JSONArray(read(ApiServer.class.getResourceAsStream("servers.json")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/get")) {
                    // Only origin is sent, unlike httpbin.org's /get, which also returns the
                    // request's args, headers and url.
                    send(ex, "{\"origin\": \"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}");
                } else {
                    send(ex, AESUtil.encrypt(answer(path, request(ex))));
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isRegistered(String name) {
        return pwds.containsKey(name);
    }

    public String getIp(String name) {
        return ips.get(name);
    }

    private String answer(String path, JSONObject req) {
        if (req == null) {
            return "{\"code\":400}";
        }
        String name = req.optString("name");
        String pwd = req.optString("pwd");
        if (path.equals("/xy/android/v3/register")) {
            // The password rule of UserAPI.
            if (!pwd.equals(new StringBuilder(Utils.MD5(name + "1898").substring(6, 15)).reverse().toString())) {
                return "{\"code\":403}";
            }
            pwds.put(name, pwd);
            ips.put(name, req.optString("ip"));
            return "{\"code\":200}";
        }
        if (path.equals("/xy/android/v3/login")) {
            if (!pwd.equals(pwds.get(name))) {
                return "{\"code\":403}";
            }
            return "{\"code\":200,\"msg\":{\"sc\":{\"lifetime\":" + JSONObject.quote(lifetime)
                + ",\"max\":" + max + "},\"vpn\":" + vpn + "}}";
        }
        return "{\"code\":404}";
    }

    /**
     * Reads the body, decrypts it and parses it; null when any step fails.
     */
    private static JSONObject request(HttpExchange ex) throws IOException {
        String text = AESUtil.decrypt(read(ex.getRequestBody()));
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
