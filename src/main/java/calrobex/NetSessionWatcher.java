/*
 * Watches the local machine for remote users and records each IP-to-username pair in the shared
 * SessionStore. A background thread repeats two sources on every pass: logon records (event 4624)
 * from the Windows Security event log, read newest first, and the table printed by the "net
 * session" command. Both paths drop machine accounts ending in "$" and administrator entries, and
 * add a pair only when matchesSession reports it is not already stored. The seenEvents map
 * persists across passes, so each log scan stops at the first logon record it has already handled.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibNet;
import com.sun.jna.platform.win32.Advapi32Util.EventLogIterator;
import com.sun.jna.platform.win32.Advapi32Util.EventLogRecord;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

import java.util.HashMap;
import java.util.Map;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetSessionWatcher extends Thread{

    private Logger logger = null;
    private Config config = null;
    /**
     * Keys are the comma-joined insertion strings of logon records; the map marks where the
     * previous scan stopped and is cleared by run once it holds more than 10000 entries.
     */
    private Map seenEvents = null;
    private final int logonEventId = 4624;
    private final int logoffEventId = 4634;
    private SessionStore sessionDictionary = null;

    public NetSessionWatcher() {
        logger = LoggerFactory.getLogger(this.getClass());
        config = Config.getInstance();
        seenEvents = new HashMap();
        sessionDictionary = SessionStore.getInstance();
    }

    public void readSecurityEvents() {

        // Start time of this scan; the loop ends once the timestamp reaches this value plus 3,
        // bounding how long one pass walks back through the log.
        int expireByTs = LibDate.unixTimestamp();
        EventLogIterator iter = null;
        try {
            // Local to one call, so a given user and IP pair reaches the store check at most once
            // per pass, even if several new records carry it.
            Map seenUserIps = new HashMap();
			// A null server name opens the local machine's log, and the backwards flag yields the
			// newest record first, which is what lets the seen-check below end the scan.
			iter = new EventLogIterator(null, "Security",
					WinNT.EVENTLOG_BACKWARDS_READ);

            int lastEventId = 0;
            while (iter.hasNext()) {
                EventLogRecord record = iter.next();
                lastEventId = record.getEventId();

				String[] strs = record.getStrings();
				String evt = Lib.join(strs, ",");

				// Other event IDs are skipped before the time and seen checks, so they never stop
				// the scan.
				if (!(lastEventId == logonEventId))
					continue;

                if (LibDate.unixTimestamp() >= expireByTs+3)
                    break;

                if (evt.contains("ANONYMOUS LOGON") || evt.contains("NT AUTHORITY")) {
                    logger.debug("ER.rE, Skip anonymous logon, evtId = {}, evt = {}.", lastEventId, evt);
                    continue; // anonymous logon
                }

                // We use evt string as an unique ID string
                if (seenEvents.containsKey(evt)) {
                    logger.debug("ER.rE, We already read it, evtId = {}, evt = {}.", lastEventId, evt);
                    break; // We've already seen it
                }

                // We process only one record at start up.
                if (seenEvents.isEmpty()) {
                    // On the first scan, or right after run clears the map, the newest logon is
                    // only remembered and the scan stops, so older records are never replayed.
                    // Example: empty map, newest record R gives seenEvents = {R} with nothing
                    // added; the next pass handles records newer than R until it meets R.
                    seenEvents.put(evt, true);
                    break;
                }
                seenEvents.put(evt, true);

                if (strs == null || strs.length < 1)
                    continue;

                boolean found = false;
                String uname = "";
                String ip = "";

                if (lastEventId == logonEventId) {
                    // The user name is always strs[5] and the loop looks for the first string that
                    // parses as an IP; if strs[5] is empty or ends in "$", found stays false and
                    // the record is skipped.
                    for (String field : strs) {
                        if (LibNet.isValidIp(field) && strs.length > 5) {
                            ip = field;
                            uname = strs[5];
                            if (Lib.isNotEmpty(uname))
                                if (!uname.endsWith("$")) {
                                    found = true;
                                    break;
                                }
                        }
                    }
                }

                if (!found)
                    continue;

                if (Lib.isEmpty(uname) || uname.contains(" "))
                    continue;

                if (!LibNet.isValidIp(ip)) {
                    logger.info("ER.rE, Not a valid IP address, {}.", ip);
                    continue;
                }

                if (ip.equals("127.0.0.1")) {
                    logger.info("ER.rE, It's from localhost, {}.", ip);
                    continue;
                }

                // The name is lowercased only for this comparison; the stored name keeps the
                // event's case, and administrator is dropped only when excludeAdmin is set.
                if (config.excludeAdmin && uname.toLowerCase().equals("administrator")) {
                    logger.info("ER.rE, We exclude administrator, {}.", ip);
                    continue;
                }

                // eventId,ip,uname
                String key = String.format("%s,%s,%s", lastEventId, ip, uname);

                // We use key string as an unique ID string
                if (seenUserIps.containsKey(key))
                    continue; // We've already seen it

                logger.info("ER.rE, evtId = {}, uname = {}, ip = {}, evt = {}.", lastEventId, uname, ip, evt);

                if (!sessionDictionary.matchesSession(ip, uname)) {
                    sessionDictionary.addSession(ip, uname);
                    logger.info("ER.rE, {} - {}, added into IP session dictionary.", ip, uname);
                }

                seenUserIps.put(key, "");
            }

        }
        catch (Win32Exception e1) {
            logger.error("ER.rE, We don't have permission to read event log! - {}",e1.toString());
            logger.error(Lib.getStackTrace(e1));
        }
        catch (Exception e) {
            logger.error("ER.rE, {}",e.toString());
        }
        finally {
            // The loop mostly breaks early, so the event log handle is closed here.
            if (iter != null)
                iter.close();
        }
    }

    private void readNetSessions() {

        // Lines containing "session" are dropped, and a row needs at least two
        // whitespace-separated tokens: the computer field and the user name.
        String output = Lib.systemOutput(new String[]{"net","session"});
        String[] lines = output.split("\n");

        for (String line : lines) {

            line = line.trim();
            if (line.contains("session"))
                continue;

            String[] sessions = line.split("\\s+");
            if (sessions.length < 2)
                continue;

            String ip = sessions[0].trim();
            // Lowercased here, so names from this source are stored in lower case and the
            // administrator, anonymous and "0" checks compare against lowercase text.
            String uname = sessions[1].trim().toLowerCase();

            if (!ip.startsWith("\\"))
                continue;

            if (uname.endsWith("$"))
                continue; //Some user name has $ at the end, we are not interested in them!

            ip = ip.replace('\\', ' ');
            ip = ip.trim();
            if (Lib.isEmpty(ip))
                continue;

            if (ip.contains(":"))
                logger.info("ER.rNS, IPv6 bypass for {}", ip);

            //Is it really an IP address?
            if (!LibNet.isValidIp(ip)) {
                // A field that is not an IP is resolved as a host name; an empty result drops the
                // row at the next check.
                String otherIp = LibNet.getIpByHostname(ip);
                ip = otherIp;
            }

            if (Lib.isEmpty(ip))
                continue;

            // This only logs; the row still goes on to the name checks and the store.
            if (!LibNet.isValidIp(ip))
                logger.info("ER.rNS, Not a valid IP address, {}",ip);

            if (uname.equals("administrator")) {
                logger.info("ER.rNS, We exclude administrator, {}.", ip);
                continue;
            }

            if (uname.equals("anonymous")) {
                logger.info("ER.rNS, We exclude anonymous, {}.", ip);
                continue;
            }

            logger.info("ER.rNS, Found by 'net session', {} - {}.", ip, uname);
            if (uname.equals("0")) {
                logger.info("ER.rNS, We exclude '0', {} - {} from {}.", ip, uname, line);
                continue;
            }

            if (!sessionDictionary.matchesSession(ip, uname)) {
                sessionDictionary.addSession(ip, uname);
                logger.info("ER.rNS, {} - {}, added into IP session dictionary.", ip, uname);
            }

        }

    }

    @Override
    public void run() {

        while (true) {
            // After clearing, the next scan behaves as on startup and only remembers the newest
            // logon.
            if (seenEvents.size() > 10000)
                seenEvents.clear();

            logger.debug("ER.r, Read Event.");
            readSecurityEvents();

            logger.debug("ER.r, Read NetSession.");
            readNetSessions();

            Lib.sleep(5000);
        }

    }

}
