/*
 * Loads resolver settings from the properties file at FilePaths.configFile into public fields,
 * keeps defaults for keys that are missing, and answers lookups derived from those fields. The
 * private constructor runs loadProperties, and getInstance hands every caller one lazily created
 * object, so the file is first read when getInstance is first called. Comma lists for upstream
 * servers, local domains and bypass domains are normalized into an array and lists.
 * pickQueryServer, the two suffix matchers and isConfigValid then read from these. If the file
 * cannot be read, the fields keep their initializers and servers stays null.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static Config instance = null;

    private Logger logger = null;

    private final int defaultDnsPort = 53;
    private final int defaultQueryCacheTtl = 300;
    /**
     * Upper bound given to checkRange for both queryCacheTtl and minCacheTtl.
     */
    private final int defaultMaxCacheTtl = 3600;
    private final int defaultDnsTimeout = 6;
    private final int defaultQueryTimeout = 6;
    private final int defaultRadiusAcctPort = 1813;
    private final int defaultLocalPort = 19001;
    private final int alternateLocalPort = 19002;

    public boolean debugFlag = false;
    public int rhNum = 8;   // request handlers
    public int rqSize = 1000;
    public int rcSize = 200000;
    public int dnsPort = defaultDnsPort;
    /**
     * loadProperties never reads a key for this field, so it always holds alternateLocalPort.
     */
    public int altLocalPort = alternateLocalPort;
    public int localPort = defaultLocalPort;
    public String listenIp = "";
    public String server = ""; // either a single server or comma-separated list - e.g., 192.168.1.10 or 192.168.1.10,192.168.1.11
    /**
     * Trimmed comma pieces of server, filled by loadProperties. It stays null until a file has
     * been read, which getServers and getFirstServer guard against.
     */
    private String[] servers = null;
    public String token = "";
    public String localDns = ""; // Not like localDomain.
    public String localDomain = ""; // can be comma-separated list - e.g., example.com,example.net,example.org
    /**
     * Entries from local_domain with one leading '.' or '*.' removed and empty pieces dropped;
     * isLocalDomain matches against them.
     */
    public List<String> localDomains = null;
    public String bypassDns = "";
    public String bypassDomain = ""; // can be comma-separated list - e.g., example.com,example.net,example.org
    public List<String> bypassDomains = null;
    public boolean runMapper = false;
    public int sessionTtl = 480;
    public boolean excludeAdmin = false;
    public int queryCacheTtl = defaultQueryCacheTtl;
    public int dnsTimeout = defaultDnsTimeout;
    public int queryTimeout = defaultQueryTimeout;

    public String blockRediIp = "";

    // DNS Over HTTPS
    public boolean useHttpsDns = false;
    public int httpsDnsType = 1;
    public String httpsDnsUrl = "";

    public boolean useHttpsQuery = true;
    public String httpsQueryServer = "";
    public int httpsQueryPort = 443;
    /**
     * buildHttpsDnsUrl fills the placeholders in order with server, port, name, record type and
     * user name.
     */
    private final String httpsDnsUrlFormat = "https://%s:%s/resolve?name=%s&type=%s&uname=%s";

    // Radius Related
    public int radiusAcctPort = 0;
    public String radiusSharedSecret = "";
    public boolean radiusEnableLogout = false;
    public boolean useRadius = false;
    public boolean fallbackEnabled = false;

    public boolean queryCacheWithoutIp = false;
    public int minCacheTtl = 0;
    public boolean dropBlockedRequestType = false;
    public boolean aQueryOnly = false;
    public boolean removePseudoSection = true;

    private Config() {
        logger = LoggerFactory.getLogger(this.getClass());
        localDomains = new ArrayList<>();
        bypassDomains = new ArrayList<>();
        loadProperties();
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }

        return instance;
    }

    // loads the settings from the config file
    public final void loadProperties() {
        // A null result means the file could not be read; every field then keeps the value it
        // already had.
        Properties p = LibFile.readProperties(FilePaths.configFile);
        if (p == null) {
            logger.error("Cr.C, Couldn't read " + FilePaths.configFile);
            return;
        }

        String str;
        // debugFlag
        str = (String) p.get("debug_flag");
        // A missing key is passed as an empty string so str2bool is never given null.
        debugFlag = Lib.str2bool((str == null) ? "" : str);

        // rhNum
        str = (String) p.get("rh_num");
        if (Lib.isNotEmpty(str)) {
            // Values below 8 are raised to 8, e.g. rh_num=4 yields 8 while rh_num=16 stays 16.
            // This runs only when the key is present; otherwise the initializer of 8 stands.
            rhNum = Lib.safeParseInt(str);
            if (rhNum < 8) {
                rhNum = 8;
            }
        }

        // rqSize
        str = (String) p.get("rq_size");
        if (Lib.isNotEmpty(str)) {
            rqSize = Lib.safeParseInt(str);
        }

        // rcSize
        str = (String) p.get("rc_size");
        if (Lib.isNotEmpty(str)) {
            rcSize = Lib.safeParseInt(str);
        }

        // dnsPort - DNS server port
        str = (String) p.get("dns_port");
        // Unlike rh_num, a missing key is parsed from an empty string rather than skipped, and a
        // parsed 0 falls back to 53; local_port and radius_acct_port follow the same pattern with
        // their own defaults.
        dnsPort = Lib.safeParseInt((str == null) ? "" : str);
        if (dnsPort == 0) {
            dnsPort = this.defaultDnsPort;
        }

        // localPort - local (NX) server port
        str = (String) p.get("local_port");
        localPort = Lib.safeParseInt((str == null) ? "" : str);
        if (localPort == 0) {
            localPort = this.defaultLocalPort;
        }

        // listenIp
        listenIp = Lib.null2str((String) p.get("listen_ip")).trim();
        if (!LibNet.isValidIp(listenIp)) {
            listenIp = "0.0.0.0";
        }

        // server
        server = Lib.null2str((String) p.get("server"));
        server = server.trim();
        // An empty server value splits into one empty element ("" gives [""]), which isConfigValid
        // then rejects; "s1, s2" gives the two trimmed names s1 and s2.
        servers = server.split(",");
        for (int i = 0; i < servers.length; ++i) {
            servers[i] = servers[i].trim();
        }

        // token
        token = Lib.null2str((String) p.get("token"));
        token = token.trim();

        // localDns
        localDns = Lib.null2str((String) p.get("local_dns"));
        localDns = localDns.trim();

        // localDomain
        localDomain = Lib.null2str((String) p.get("local_domain"));
        localDomain = localDomain.trim();

        // Each piece is trimmed, loses one leading '.' or '*.', and is kept only if non-empty,
        // e.g. " .example.com,*.example.net,," yields example.com and example.net. The list is
        // appended to without being cleared, so a second loadProperties call adds the entries
        // again.
        String domains[] = localDomain.split(",");
        for (String d : domains) {
            d = d.trim();
            d = d.replaceFirst("^\\.|^\\*\\.", ""); // strip a leading "." or "*."
            if (Lib.isNotEmpty(d)) {
                localDomains.add(d);
            }
        }

        // bypassDns
        bypassDns = Lib.null2str((String) p.get("bypass_dns")).trim();

        // bypassDomain
        bypassDomain = Lib.null2str((String) p.get("bypass_domain")).trim();
        // Same normalization as local_domain, this time into bypassDomains.
        domains = bypassDomain.split(",");
        for (String d : domains) {
            d = d.trim();
            d = d.replaceFirst("^\\.|^\\*\\.", ""); // strip a leading "." or "*."
            if (Lib.isNotEmpty(d)) {
                bypassDomains.add(d);
            }
        }

        // run_mapper
        str = (String) p.get("run_mapper");
        runMapper = Lib.str2bool((str == null) ? "" : str);

        // session_ttl
        str = (String) p.get("session_ttl");
        if (Lib.isNotEmpty(str)) {
            sessionTtl = Lib.safeParseInt(str);
        }

        // exclude_admin
        str = (String) p.get("exclude_admin");
        excludeAdmin = Lib.str2bool((str == null) ? "" : str);

        // query cache ttl
        str = (String) p.get("query_cache_ttl");
        if (Lib.isNotEmpty(str)) {
            queryCacheTtl = Lib.safeParseInt(str);
        }

        // dns timeout    
        str = (String) p.get("dns_timeout");
        if (Lib.isNotEmpty(str)) {
            dnsTimeout = Lib.safeParseInt(str);
        }

        // query timeout    
        str = (String) p.get("query_timeout");
        if (Lib.isNotEmpty(str)) {
            queryTimeout = Lib.safeParseInt(str);
        }

        // DNS over HTTPS
        // use_https_dns
        str = (String) p.get("use_https_dns");
        useHttpsDns = Lib.str2bool((str == null) ? "" : str);

        // https_dns_type
        str = (String) p.get("https_dns_type");
        httpsDnsType = Lib.safeParseInt((str == null) ? "" : str);
        // Anything outside 1..3 becomes 1, e.g. https_dns_type=5 gives 1.
        if (httpsDnsType < 1 || httpsDnsType > 3) {
            httpsDnsType = 1;
        }

        // https_dns_url
        String tmpUrl = Lib.null2str((String) p.get("https_dns_url")).trim();
        // A blank value leaves httpsDnsUrl as it was instead of emptying it.
        if (Lib.isNotEmpty(tmpUrl)) {
            httpsDnsUrl = tmpUrl;
        }

        // use_https_query
        str = (String) p.get("use_https_query");
        // The key is parsed even when it is absent, so the true initializer is replaced by
        // whatever str2bool returns for an empty string.
        useHttpsQuery = Lib.str2bool((str == null) ? "" : str);

        // https_query_server
        httpsQueryServer = Lib.null2str((String) p.get("https_query_server"));
        httpsQueryServer = httpsQueryServer.trim();
        // Only a literal IP is kept; anything else empties the field, so pickQueryServer falls
        // back to the server list.
        if (!LibNet.isValidIp(httpsQueryServer)) {
            httpsQueryServer = "";
        }

        // https_query_port
        str = (String) p.get("https_query_port");
        if (Lib.isNotEmpty(str)) {
            httpsQueryPort = Lib.safeParseInt(str);
        }

        // radius_acct_port
        str = (String) p.get("radius_acct_port");
        radiusAcctPort = Lib.safeParseInt((str == null) ? "" : str);
        if (radiusAcctPort == 0) {
            radiusAcctPort = this.defaultRadiusAcctPort;
        }

        // radius_shared_secret
        tmpUrl = Lib.null2str((String) p.get("radius_shared_secret")).trim();
        // tmpUrl is reused here for the secret; a blank secret leaves the previous value.
        if (Lib.isNotEmpty(tmpUrl)) {
            radiusSharedSecret = tmpUrl;
        }

        // radius_enable_logout
        str = (String) p.get("radius_enable_logout");
        radiusEnableLogout = Lib.str2bool((str == null) ? "" : str);


        // use_radius
        str = (String) p.get("use_radius");
        useRadius = Lib.str2bool((str == null) ? "" : str);

        /*********************/
        /**    IMPORTANT    **/
        /**     *_ttl       **/
        /*********************/
        // query cache ttl
        queryCacheTtl = Lib.checkRange(queryCacheTtl, 0, defaultMaxCacheTtl);

        /*****************************/
        /**    ip to redirect       **/
        /**       for block-redi    **/
        /*****************************/
        blockRediIp = Lib.null2str((String) p.get("block_redi_ip")).trim();

        /*****************************/
        /**  query_cache_without_ip **/
        /*****************************/
        str = (String) p.get("query_cache_without_ip");
        queryCacheWithoutIp = Lib.str2bool((str == null) ? "" : str);

        /*****************************/
        /**  min_cache_ttl          **/
        /*****************************/
        str = (String) p.get("min_cache_ttl");
        if (Lib.isNotEmpty(str)) {
            minCacheTtl = Lib.safeParseInt(str);
            // Bounded the same way as queryCacheTtl, but only when the key is present.
            minCacheTtl = Lib.checkRange(minCacheTtl, 0, defaultMaxCacheTtl);
        }

        /*****************************/
        /**  drop_blocked_request_type **/
        /*****************************/
        str = (String) p.get("drop_blocked_request_type");
        dropBlockedRequestType = Lib.str2bool((str == null) ? "" : str);

        /*****************************/
        /**             a_query_only **/
        /*****************************/
        str = (String) p.get("a_query_only");
        aQueryOnly = Lib.str2bool((str == null) ? "" : str);

        // remove_pseudo_secion
        str = (String) p.get("remove_pseudo_secion");
        // The key is read with exactly this spelling; only when it is present does it override the
        // true default.
        if (Lib.isNotEmpty(str)) {
            removePseudoSection = Lib.str2bool(str);
        }
    }

    /**
     * A valid https_query_server always wins. Otherwise a random index is drawn with bounds 0 and
     * length-1; with three servers, for example, the bounds are 0 and 2. This needs servers to
     * have been set by loadProperties.
     */
    public String pickQueryServer() {
        if (Lib.isNotEmpty(httpsQueryServer)) {
            return httpsQueryServer;
        }

        int index = Lib.getRandomInt(0, servers.length - 1);
        return servers[index];
    }

    public String[] getServers() {
        if (servers == null) {
            return new String[0];
        }

        return servers;
    }

    public String getFirstServer() {
        if (servers == null || servers.length == 0) {
            return "";
        }

        return servers[0];
    }

    /**
     * With no local_dns, two fixed public resolvers are returned. Otherwise the raw comma pieces
     * come back untrimmed, unlike the server list.
     */
    public String[] getLocalDnsServers() {
        if (Lib.isEmpty(localDns)) {
            return new String[]{"8.8.8.8", "8.8.4.4"};
        }

        return localDns.split(",");
    }

    public String[] getBypassDnsServers() {
        // The fixed resolvers are used only when bypass domains exist but no bypass servers are
        // set. When both are empty, the split returns a single empty string.
        if (Lib.isEmpty(bypassDns) && Lib.isNotEmpty(bypassDomain)) {
            return new String[]{"8.8.8.8", "8.8.4.4"};
        }

        return bypassDns.split(",");
    }

    public boolean isLocalDomain(String domain) {
        for (String d : localDomains) {
            if (domain.equals(d) || domain.endsWith("." + d)) {
                return true;
            }
        }

        return false;
    }

    public boolean isBypassDomain(String domain) {
        for (String d : bypassDomains) {
            // Same label-boundary rule as isLocalDomain, applied to the bypass list.
            if (domain.equals(d) || domain.endsWith("." + d)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isValidToken(String token) {
        // String.matches must cover the whole string, so the token must be exactly 8 ASCII letters
        // or digits: abc12345 passes, while abc-1234 and abc123 fail.
        String regEx = String.format("[a-zA-Z0-9]{%d}", 8);

        return token.matches(regEx);
    }

    public boolean isConfigValid() {
        // Valid only when there is at least one server entry, every entry is non-empty and has no
        // '/', and the token passes isValidToken; the first failing check returns false.
        if (servers == null || servers.length == 0) {
            return false;
        }

        for (String s : servers) {
            if (Lib.isEmpty(s)) {
                return false;
            }

            if (s.contains("/")) {
                return false;
            }
        }

        if (!isValidToken(token)) {
            return false;
        }

        return true;
    }

    public String buildHttpsDnsUrl(String domain, int type, String username) {
        // A trailing dot is added to the domain, so example.com appears as name=example.com. in
        // the query string. The server comes from pickQueryServer on each call.
        String url = String.format(httpsDnsUrlFormat,
                pickQueryServer(),
                httpsQueryPort,
                domain + ".",
                type,
                username
        );

        return url;
    }

    @Override
    public String toString() {
        return "Config{"
                + "debugFlag=" + debugFlag
                + ", rhNum=" + rhNum
                + ", rqSize=" + rqSize
                + ", rcSize=" + rcSize
                + ", localPort=" + localPort
                + ", listenIp=" + listenIp
                + ", server=" + server
                + ", token=" + token
                + ", dnsPort=" + dnsPort
                + ", localDns=" + localDns
                + ", localDomainList=" + Lib.join(localDomains, ",")
                + ", bypassDns=" + bypassDns
                + ", bypassDomainList=" + Lib.join(bypassDomains, ",")

                + ", useHttpsDns=" + useHttpsDns
                + ", httpsDnsType=" + httpsDnsType
                + ", httpsDnsUrl=" + httpsDnsUrl
                + ", sessionTtl=" + sessionTtl
                + ", queryCacheTtl=" + queryCacheTtl
                + ", excludeAdmin=" + excludeAdmin

                + ", useHttpsQuery=" + useHttpsQuery
                + ", httpsQueryServer=" + httpsQueryServer
                + ", httpsQueryPort=" + httpsQueryPort
                + ", dnsTimeout=" + dnsTimeout
                + ", queryTimeout=" + queryTimeout

                + ", radiusAcctPort=" + radiusAcctPort
                + ", radiusSharedSecret=" + radiusSharedSecret
                + ", radiusEnableLogout=" + radiusEnableLogout
                + ", useRadius=" + useRadius

                + ", blockRediIp=" + blockRediIp
                + ", dropBlockedRequestType=" + dropBlockedRequestType
                + ", aQueryOnly=" + aQueryOnly
                + ", removePseudoSection=" + removePseudoSection
                + '}';
    }
}
