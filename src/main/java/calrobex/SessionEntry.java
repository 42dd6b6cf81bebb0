/*
 * Pairs one IP with a username and the Unix time it was last seen, and judges expiry against the
 * owning store's TTL setting, refreshing that time whenever the entry is still live.
 */
package calrobex;

import com.jahastech.jahaslib.LibDate;

class SessionEntry {

    public String ip;
    public String username;
    public int lastSeen;
    final SessionStore owner;

    public SessionEntry(SessionStore o, String ip, String username) {
        owner = o;

        this.ip = ip;
        this.username = username;

        lastSeen = LibDate.unixTimestamp();
    }

    public boolean isExpired(int extraSeconds) {
        // sessionTtl counts minutes: with 30 and extraSeconds 120, an entry idle for more than
        // 1920 seconds counts as expired.
        boolean expired = lastSeen < LibDate.unixTimestamp() - (60 * owner.settings.sessionTtl + extraSeconds);
        if (expired) {
            return true;
        }

        lastSeen = LibDate.unixTimestamp();
        return false;
    }
}
