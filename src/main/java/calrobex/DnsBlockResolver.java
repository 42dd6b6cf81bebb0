/*
 * Resolves names through the configured signal servers, either by plain DNS to one server or by an
 * HTTPS JSON query, and prefixes each name with the account token and, optionally, the client IP.
 * A shared failure counter goes up on every failed lookup and drops to zero on the next success.
 * run() refreshes the block IP every minute. It prefers a valid configured redirect IP, then a
 * resolved one, then the first server. pingDomain turns the reply address into SUCCESS,
 * LOGIN_ERROR or CONNECTION_ERROR.
 */
package calrobex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.util.List;

import calrobex.dns.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DnsBlockResolver extends Thread {
    // { Instance variables
    private static DnsBlockResolver instance = null;

    private Logger logger = null;
    private Config settings = null;

    /**
     * Empty until refreshBlockIp first runs; getBlockIp covers that gap by returning the first
     * server.
     */
    private String blockIp = "";

    public static final int SUCCESS = 0;
    public static final int LOGIN_ERROR = -1;
    public static final int CONNECTION_ERROR = -2;

    /**
     * Passed to the HTTP fetch and to dnsjava's setTimeout(int), which takes seconds.
     */
    private static final int DNS_TIMEOUT = 6;

    /**
     * Shared by every thread that resolves through this singleton, PingThread included; volatile
     * lets the reset and the threshold check see the latest count.
     */
    private volatile int connErrCnt = 0;
    /**
     * hasTooManyErrors turns true after five failures in a row, since any success resets the
     * count.
     */
    private final int maxErrors = 5;

    public boolean quiet = false;
    // }

    // { Constructor
    private DnsBlockResolver() {
        logger = LoggerFactory.getLogger( getClass() );
        settings = Config.getInstance();
    }

    public static DnsBlockResolver getInstance() {
        if (instance == null) instance = new DnsBlockResolver();
        return instance;
    }
    // }

    // { Other methods
    private void logDebug( String line ) {
        if (!quiet) logger.debug( line );
    }

    private void logInfo( String line ) {
        if (!quiet) logger.info( line );
    }

    private void logError( String line ) {
        if (!quiet) logger.error( line );
    }

    public synchronized void incrementErrors() {
        connErrCnt++;
    }

    public void resetErrors() {
        connErrCnt = 0;
    }

    public boolean hasTooManyErrors() {
        return connErrCnt >= maxErrors;
    }

    public void refreshBlockIp() {
        // Check blockRediIp
        if (Lib.isNotEmpty( settings.blockRediIp ) && LibNet.isValidIp( settings.blockRediIp )) {
            blockIp = settings.blockRediIp;
            return;
        }

        // resolveAny walks the servers in order; if every one fails, blockIp falls back to the
        // first server.
        String resIp = resolveAny( "1.block.relaysvc.example.relay.signal.relaysvc.example", "" );
        if (Lib.isNotEmpty( resIp ) && LibNet.isValidIp( resIp )) blockIp = resIp;
        else blockIp = settings.getServers()[0];

        logInfo( "NxTalkie.setBlockIp, blockIp = " + blockIp );
    }

    public boolean hasBlockIp() {
        return Lib.isNotEmpty( blockIp );
    }

    public String getBlockIp() {
        return ( Lib.isEmpty(blockIp) ? settings.getServers()[0] : blockIp);
    }

    private String fetchFromUrl( String domain ) {
        String resIp = "", url = "";
        // In HTTPS mode the query goes to the URL built from settings, not to a chosen server IP.
        url = settings.buildHttpsDnsUrl( domain, 1, "" );

        logDebug( "NT.lH, url = " + url );
        String text = LibNet.httpGetText( url, DNS_TIMEOUT );

        logDebug( "NT.lH, text = " + text );
        if (Lib.isEmpty( text )) {
            logInfo( "NT.lH, We got nothing from URL = " + url );
            return "";
        }

        // The JSON answer becomes a dnsjava Message paired with a query for the same name, so the
        // answer helpers can read it; null means the text did not parse.
        Message response = MessageUtil.parseJsonResponse( text, null, MessageUtil.buildQuery( domain ) );
        if (response == null) {
            logInfo( "NT.lH, Parsing error. - " + url );
            return "";
        }

        List<String> ips = MessageUtil.getAnswerIps( response );
        if (ips != null && ips.size() > 0) resIp = ips.get( 0 );

        return resIp;
    }

    private String queryDnsServer( String ip, String domain ) {
        try {
            Resolver resolver = new SimpleResolver( ip );
            resolver.setTimeout( DNS_TIMEOUT );

            Message response = resolver.send( MessageUtil.buildQuery( domain ) );

            // Any rcode other than NOERROR, such as NXDOMAIN, gives an empty result.
            int cde = response.getRcode();
            if (cde != Rcode.NOERROR) return "";

            String resIp = "";
            List<Record> sectionRecords = response.getSection( Section.ANSWER );

            if (sectionRecords != null && sectionRecords.size() > 0) {
                // Only the first answer record is read, and only if it is an A record; a reply
                // that starts with, say, a CNAME gives an empty result.
                if (sectionRecords.get(0).getType() == Type.A) {
                    resIp = sectionRecords.get(0).rdataToString();
                }
            }

            logDebug( "NT.lD, resIp = " + resIp );
            if (!Lib.isNotEmpty( resIp )) return "";

            return resIp;

        } catch (Exception e) {
            logError( String.format( "NT.lD, ip = %s, xdomain = %s, e = %s", ip, domain, e.toString() ) );
            return "";
        }
    }

    private String resolveDomain( String ip, String domain, String token, String cltIp ) {
        // Without a token nothing is queried and the error counter is left alone.
        if (Lib.isEmpty( token )) return "";

        String xdomain = "", resIp = "";

        // With token "abc" and domain "d.example" the name is "abc.d.example"; with a client IP it
        // becomes "abc-<LibNet.ip2long of that IP>.d.example".
        if (Lib.isNotEmpty( cltIp )) xdomain = String.format( "%s-%s.%s", token, LibNet.ip2long( cltIp ), domain );
        else xdomain = String.format( "%s.%s", token, domain );

        if (settings.useHttpsQuery) {
            resIp = fetchFromUrl( xdomain );

        } else {
            // Query UDP DNS server
            resIp = queryDnsServer( ip, xdomain );
        }

        if (Lib.isNotEmpty( resIp )) {
            if (connErrCnt > 0) {
                logInfo( "NT.lup, Reset connErrCnt." );
                resetErrors();
            }

            return resIp;
        }

        // Every empty result, from either transport, counts as one connection error.
        incrementErrors();
        logError( String.format( "NT.lup, ip = %s, domain = %s, xdomain = %s, connErrCnt = %s", ip, domain, xdomain, connErrCnt ) );
 
        return "";
    }

    private String resolveWithToken( String ip, String domain, String cltIp ) {
        return resolveDomain(ip, domain, settings.token, cltIp);
    }

    /** Try all signal servers.
     * @param cltIp - can be null.
     */
    private String resolveAny( String domain, String cltIp ) {
        // Returns null, not "", when every server fails.
        String resIp = null;

        for (String eachIp : settings.getServers()) {
            resIp = resolveWithToken( eachIp, domain, cltIp );
            if (Lib.isNotEmpty( resIp )) return resIp;
        }

        return null;
    }

    public int pingDomain( String targetIp, String domain ) {
        int result;
        String resIp = resolveWithToken( targetIp, domain, "" );

        if (Lib.isEmpty( resIp )) result = CONNECTION_ERROR;
        else if (resIp.equals( "127.100.100.100" )) result = SUCCESS;
        else if (resIp.equals( "127.100.100.1" )) result = LOGIN_ERROR;
        else result = CONNECTION_ERROR;

        return result;
    }
    // }

    // { Overrides Thread.run()
    @Override
    public void run() {
        // Runs forever; the first refresh happens as soon as the thread starts.
        for(;;) {
            refreshBlockIp();
            Lib.sleep( 60 * 1000 );
        }
    }
    // }

}
