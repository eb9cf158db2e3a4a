// Plain stand-in for the native IKEv2 daemon that CharonVpnService drives on a device. It does no
// IKE and uses no network: it checks the connection's parameters and reports the tunnel up with an
// address to use, or refuses.
package charon;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public final class CharonDaemon {

    public interface Listener {
        void tunnelUp(InetAddress address, InetAddress dns);
    }

    private static volatile Map<String, String> running;

    /**
     * Starts a connection. Refuses (false) when the gateway, username, password or CA certificate
     * is missing.
     */
    public static boolean start(Map<String, String> config, List<X509Certificate> caCerts, Listener listener) {
        for (String key : new String[]{"gateway", "username", "password"}) {
            if (config.get(key) == null || config.get(key).isEmpty()) {
                return false;
            }
        }
        if (caCerts.isEmpty()) {
            return false;
        }
        running = config;
        try {
            listener.tunnelUp(InetAddress.getByName("10.9.0.2"), InetAddress.getByName("10.9.0.1"));
        } catch (UnknownHostException e) {
            return false;
        }
        return true;
    }

    public static void stop() {
        running = null;
    }

    /** What the running connection was started with, or null when none runs. */
    public static Map<String, String> getRunning() {
        return running;
    }
}
