/*
 * Keeps one map per process from client IP to session, created lazily as a singleton that reads
 * Config when it is built. A lookup treats a missing or expired entry as absent, and a successful
 * lookup refreshes the entry's last-seen time. An expired entry stays in the map until it is
 * replaced, removed or cleared, and adding a session for an IP that is already present replaces
 * the old entry.
 */
package calrobex;

import java.util.HashMap;
import java.util.Map;

public class SessionStore {
    private static SessionStore instance = null;
    Config settings = null;
    private Map<String, SessionEntry> sessionMap = null;

    private SessionStore() {
        settings = Config.getInstance();
        sessionMap = new HashMap<>();
    }

    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public void addSession(String ip, String username) {
        SessionEntry e = new SessionEntry(this, ip, username);
        sessionMap.put(ip, e);
    }

    public void removeSession(String ip) {
        sessionMap.remove(ip);
    }

    public void clearSessions() {
        sessionMap.clear();
    }

    public String getUsername(String ip) {
        SessionEntry e = sessionMap.get(ip);
        if (e == null) {
            return "";
        }
        // getUsername allows 120 seconds past the TTL, while matchesSession allows none.
        if (e.isExpired(120)) {
            return "";
        }
        return e.username;
    }

    public boolean matchesSession(String ip, String uname) {
        SessionEntry e = sessionMap.get(ip);
        if (e == null) {
            return false;
        }
        if (e.isExpired(0)) {
            return false;
        }
        return e.username.equals(uname);
    }
}
