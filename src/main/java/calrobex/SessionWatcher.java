/*
 * Maps client IPs to user names in SessionStore from two Windows sources, polled every five
 * seconds: the Security event log and the output of "net session". Event reading walks the log
 * newest first and stops at the first event already held in recentEvents, so each pass handles
 * only new logons; a three-second budget can also end a pass. Both readers skip names ending in
 * "$", and add a pair only when SessionStore does not already match it.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibNet;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionWatcher extends Thread {
    private Logger logger = null;
    private Config settings = null;
    /**
     * Raw event strings from earlier passes serve as a stop mark, since a backward read ends at
     * the first one seen again; run() clears the map above 10000 entries.
     */
    private Map recentEvents = null;
    private final int LOGON_EVENT_ID = 4624;
    private final int LOGOFF_EVENT_ID = 4634;
    private SessionStore sessions = null;

    public SessionWatcher() {
        logger = LoggerFactory.getLogger(this.getClass());
        settings = Config.getInstance();
        recentEvents = new HashMap();
        sessions = SessionStore.getInstance();
    }

    /**
     * Read Windows Security events.
     */
    public void readSecurityEvents() {
        int start = LibDate.unixTimestamp();
        Advapi32Util.EventLogIterator itr = null;
        try {
            // Per-pass keys of "evtId,ip,uname", so the same user at the same IP is handled once
            // per pass.
            Map seenEvents = new HashMap();
            // Backward reading returns the newest records first, which the stop-at-known-event
            // rule relies on.
            itr = new Advapi32Util.EventLogIterator(null, "Security", WinNT.EVENTLOG_BACKWARDS_READ);

            while (itr.hasNext()) {
                Advapi32Util.EventLogRecord record = itr.next();
                int evtId = record.getEventId();
                String[] evtItems = record.getStrings();
                String evt = Lib.join(evtItems, ",");

                if (evtId != LOGON_EVENT_ID) {
                    continue;
                }

                // Checked only for logon events; once three seconds have passed since the pass
                // began, the rest waits for the next pass.
                if (LibDate.unixTimestamp() >= start + 3) {
                    break;
                }

                // Exclude anonymous login.
                if (evt.contains("ANONYMOUS LOGON") || evt.contains("NT AUTHORITY")) {
                    logger.debug("EventReader.readEvent, Skip anonymous logon, evtId = {}, evt = {}.", evtId, evt);
                    continue;
                }

                // A remembered event means everything older was handled before, so the pass ends.
                if (recentEvents.containsKey(evt)) {
                    logger.debug("EventReader.readEvent, We already read it, evtId = {}, evt = {}.", evtId, evt);
                    break;
                }

                // On the first run we only remember the newest event and stop.
                if (recentEvents.isEmpty()) {
                    recentEvents.put(evt, true);
                    break;
                }

                // Remembered before validation, so a rejected event is not looked at again in
                // later passes.
                recentEvents.put(evt, true);

                if (evtItems == null || evtItems.length <= 0) {
                    continue;
                }

                boolean found = false;
                String uname = "";
                String ip = "";

                if (evtId == LOGON_EVENT_ID) {
                    for (String item : evtItems) {
                        if (LibNet.isValidIp(item) && evtItems.length > 5) {
                            ip = item;
                            // Domain or computer username.
                            uname = evtItems[5];
                            if (Lib.isNotEmpty(uname) && !uname.endsWith("$")) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                // Skip when no usable username was found.
                if (!found || !Lib.isNotEmpty(uname) || uname.contains(" ")) {
                    continue;
                }

                if (!LibNet.isValidIp(ip)) {
                    logger.info("EventReader.readEvent, Not a valid IP address, {}.", ip);
                    continue;
                }

                if (ip.equals("127.0.0.1")) {
                    logger.info("EventReader.readEvent, It's from localhost, {}.", ip);
                    continue;
                }

                // Administrator is skipped here only when excludeAdmin is set; the "net session"
                // path always skips it.
                if (settings.excludeAdmin && uname.toLowerCase().equals("administrator")) {
                    logger.info("EventReader.readEvent, We exclude administrator, {}.", ip);
                    continue;
                }

                String key = String.format("%s,%s,%s", evtId, ip, uname);
                if (seenEvents.containsKey(key)) {
                    continue;
                }

                logger.info("EventReader.readEvent, evtId = {}, uname = {}, ip = {}, evt = {}.", evtId, uname, ip, evt);

                if (!sessions.matchesSession(ip, uname)) {
                    sessions.addSession(ip, uname);
                    logger.info("EventReader.readEvent, {} - {}, added into IP session dictionary.", ip, uname);
                }

                seenEvents.put(key, "");
            }
        } catch (Win32Exception ex) {
            logger.error("EventReader.readEvent, We don't have permission to read event log! - {}", ex.toString());
            logger.error(Lib.getStackTrace(ex));
        } catch (Exception ex) {
            logger.error("EventReader.readEvent, {}", ex.toString());
        } finally {
            // The loop mostly stops early, so the event log handle is closed here.
            if (itr != null) {
                itr.close();
            }
        }
    }

    /**
     * Read LanMan sessions.
     */
    private void readNetSessions() {
        // Useful lines start with "\\" plus an IP or host name, followed by the user; header lines
        // containing "session" are skipped.
        String output = Lib.systemOutput(new String[]{"net", "session"});
        String[] lines = output.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.contains("session")) {
                continue;
            }

            String[] items = line.split("\\s+");
            if (items.length < 2) {
                continue;
            }

            String ip = items[0].trim();
            // Names from this source are lowercased before every comparison and before storing.
            String uname = items[1].trim().toLowerCase();

            if (!ip.startsWith("\\")) {
                continue;
            }
            if (uname.endsWith("$")) {
                continue;
            }

            ip = ip.replace('\\', ' ').trim();
            if (Lib.isEmpty(ip)) {
                continue;
            }

            if (ip.contains(":")) {
                logger.info("EventReader.readNetSession, IPv6 bypass for {}", ip);
            }
            if (!LibNet.isValidIp(ip)) {
                // Let's try to resolve it then.
                ip = LibNet.getIpByHostname(ip);
            }

            if (Lib.isEmpty(ip)) {
                continue;
            }

            if (!LibNet.isValidIp(ip)) {
                logger.info("EventReader.readNetSession, Not a valid IP address, {}", ip);
            }

            // Bypass administrator.
            if (uname.equals("administrator")) {
                logger.info("EventReader.readNetSession, We exclude administrator, {}.", ip);
                continue;
            }

            if (uname.equals("anonymous")) {
                logger.info("EventReader.readNetSession, We exclude anonymous, {}.", ip);
                continue;
            }

            logger.info("EventReader.readNetSession, Found by 'net session', {} - {}.", ip, uname);

            // Bad username. Let's ignore it.
            if (uname.equals("0")) {
                logger.info("EventReader.readNetSession, We exclude '0', {} - {} from {}.", ip, uname, line);
                continue;
            }

            if (!sessions.matchesSession(ip, uname)) {
                sessions.addSession(ip, uname);
                logger.info("EventReader.readNetSession, {} - {}, added into IP session dictionary.", ip, uname);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            // After clearing, the next event pass acts like the first: it records the newest logon
            // event and stops without adding a session.
            if (recentEvents.size() > 10000) {
                recentEvents.clear();
            }

            logger.debug("EventReader.run, readEvent.");
            readSecurityEvents();

            logger.debug("EventReader.run, readNetSession.");
            readNetSessions();

            Lib.sleep(5000);
        }
    }
}
