/*
 * Holds a lazily created, process-wide set of domain patterns read once from a text file, and
 * answers whether a host matches one, either exactly or through a "*." wildcard on a parent
 * suffix. Lines starting with "#" are skipped. A read failure is logged and keeps whatever entries
 * were loaded before it.
 */
package calrobex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BypassDictionary {

    private static BypassDictionary instance = null;
    private Logger logger = null;
    private Map domains = null;

    private BypassDictionary() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.domains = new ConcurrentHashMap();

        this.loadDomains();
    }

    public static BypassDictionary getInstance() {
        if (instance == null) {
            instance = new BypassDictionary();
        }

        return instance;
    }

    /**
     * Example: for "a.b.com" it checks "a.b.com", then "*.b.com", then "*.com". A wildcard never
     * matches the bare domain itself, so "b.com" needs its own entry.
     */
    public boolean isBypassed(String domain) {
        if (domains.containsKey(domain)) {
            return true;
        }

        int idx = -1;
        String mDomain = domain;

        while ((idx = mDomain.indexOf('.')) > -1) {
            mDomain = mDomain.substring(idx + 1);

            if (domains.containsKey("*." + mDomain)) {
                return true;
            }
        }

        return false;
    }

    private void loadDomains() {
        logger.info("BypassDic, Loading bypass domains.");

        BufferedReader br = null;
        FileReader fr = null;

        try {
            fr = new FileReader(FilePaths.bypassFile);
            br = new BufferedReader(fr);

            String line = null;

            while ((line = br.readLine()) != null) {
                // Because of trimming, an indented "#" line is still skipped. Keys are stored
                // unchanged, so matching is case-sensitive.
                line = line.trim();

                if (line.startsWith("#")) {
                    continue;
                }

                domains.put(line, true);
            }

        } catch (Exception e) {
            logger.error("BypassDic, {}", e.toString());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }

                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public int size() {
        return domains.size();
    }
}
