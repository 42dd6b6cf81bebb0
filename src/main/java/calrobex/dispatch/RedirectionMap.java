/*
 * Maps domain names to fixed IP addresses, read once from FilePaths.redirectionFile on first use;
 * UpstreamResolver checks it for A and AAAA queries before any upstream lookup. Exact names and
 * "*."-prefixed wildcards live in separate maps, and lookupIp tries the exact map first, then the
 * name and its parents in the wildcard map.
 */
package calrobex.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import calrobex.FilePaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectionMap {

    private static RedirectionMap instance = null;

    private Logger logger = null;

    private Map<String, String> exactMap = null;

    /**
     * Wildcard entries are keyed without the "*." prefix, e.g. "*.example.com" is stored as
     * "example.com".
     */
    private Map<String, String> wildcardMap = null;

    private RedirectionMap() {
        this.logger = LoggerFactory.getLogger(getClass());

        this.exactMap = new HashMap<>();

        this.wildcardMap = new HashMap<>();

        this.loadFromFile();
    }

    public static RedirectionMap getInstance() {
        if (instance == null) {
            instance = new RedirectionMap();
        }
        return instance;
    }

    private void addEntry(String site, String ip) {

        if (site.startsWith("*.")) {
            String subdomain = site.substring(2);
            this.wildcardMap.put(subdomain, ip);

        } else {
            this.exactMap.put(site, ip);
        }
    }

    public void clear() {
        this.exactMap.clear();
        this.wildcardMap.clear();
    }

    public int size() {
        return this.exactMap.size() + this.wildcardMap.size();
    }

    private void loadFromFile() {

        if (!LibFile.isFile(FilePaths.redirectionFile))
            return;

        this.logger.info("RD.l, Loading domain to IP map.");

        FileReader fr = null;
        BufferedReader br = null;

        try {
            fr = new FileReader(FilePaths.redirectionFile);
            br = new BufferedReader(fr);

            String line = null;
            while ((line = br.readLine()) != null) {

                line = line.trim();

                if (Lib.isEmpty(line) || line.startsWith("#"))
                    continue;

                // Each line is "site ip" separated by any whitespace; extra columns are ignored,
                // lines with a single token are skipped, and a repeated site keeps its last IP.
                String[] t = line.split("\\s+");
                if (t.length < 2) {
                    continue;
                }
                this.addEntry(t[0], t[1]);
            }

        } catch (Exception ex) {
            // A read error keeps the entries loaded before it.
            this.logger.error("RD.l, {}", ex.toString());
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
            }

            try {
                if (fr != null)
                    fr.close();
            } catch (Exception ex) {
            }
        }

    }

    // Looks up the redirection IP for a domain, exact entries first, then wildcards.
    public synchronized String lookupIp(String domain) {

        String ip = this.exactMap.get(domain);
        if (Lib.isNotEmpty(ip)) {
            return ip;
        }

        if (this.wildcardMap.size() > 0) {
            // try wildcards.

            ip = this.wildcardMap.get(domain);
            if (Lib.isNotEmpty(ip)) {
                return ip;
            }

            String subdomain = domain;
            // Repeats while the current name still has a dot, checking each name
            // LibNet.chopSubdomain returns; falling through yields null when nothing matched.
            while (subdomain.indexOf('.') > -1) {
                subdomain = LibNet.chopSubdomain(subdomain);

                ip = this.wildcardMap.get(subdomain);
                if (Lib.isNotEmpty(ip)) {
                    return ip;
                }
            }
        }
        return null;
    }

    public synchronized void dump() {

        System.out.println("[RedirectionDic]");

        for (Map.Entry<String, String> entry : this.exactMap.entrySet()) {
            System.out.printf("domainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry : this.wildcardMap.entrySet()) {
            System.out.printf("wDomainIpMap, %s = %s\n", entry.getKey(), entry.getValue());
        }

        System.out.println("");
    }
}
