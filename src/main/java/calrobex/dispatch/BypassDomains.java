/*
 * Holds the bypass domain names, read once from FilePaths.bypassFile on first use, and answers
 * whether a name or any of its parent domains is listed. A missing file leaves the set empty.
 */
package calrobex.dispatch;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calrobex.FilePaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Domains not to be filtered, loaded from a file. Entries starting with "*." also match subdomains.
public class BypassDomains {

    private static BypassDomains instance = null;

    private Logger logger = null;

    /**
     * Keys are the lines as written in the file; the values are unused.
     */
    private Map domains = null;

    private BypassDomains() {
        this.logger = LoggerFactory.getLogger(getClass());
        this.domains = new ConcurrentHashMap();
        this.loadFromFile();
    }

    public static BypassDomains getInstance() {
        if (instance == null) {
            instance = new BypassDomains();
        }
        return instance;
    }

    /**
     * Matching is case-sensitive on the stored keys, so file entries with uppercase letters won't
     * match lowercase names. For a.b.example.com the checks are the exact name, then
     * *.b.example.com, *.example.com and *.com; a "*.example.com" entry does not match example.com
     * itself.
     */
    public boolean isBypassed(String domain) {

        if (this.domains.containsKey(domain)) {
            return true;
        }

        // wildcard entries for each parent domain.
        String subdomain = domain;
        int pos = -1;
        while ((pos = subdomain.indexOf('.')) > -1) {
            // chop the leftmost label, e.g. a.b.example.com to b.example.com
            subdomain = subdomain.substring(pos + 1);
            if (this.domains.containsKey("*." + subdomain)) {
                return true;
            }
        }

        return false;
    }

    private void loadFromFile() {

        if (!LibFile.isFile(FilePaths.bypassFile))
            return;

        this.logger.info("BD.l, Loading bypass domains.");

        FileReader fr = null;
        BufferedReader br = null;

        try {
            fr = new FileReader(FilePaths.bypassFile);
            br = new BufferedReader(fr);

            String line = null;
            while ((line = br.readLine()) != null) {

                // Lines are trimmed, blank lines and # comments are skipped, and duplicate lines
                // collapse into one key.
                line = line.trim();

                if (Lib.isEmpty(line) || line.startsWith("#"))
                    continue;

                this.domains.put(line, true);
            }

        } catch (Exception ex) {
            // A read error stops loading but keeps the entries read so far.
            this.logger.error("BD.l, {}", ex.toString());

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

    public int count() {

        return this.domains.size();
    }
}
