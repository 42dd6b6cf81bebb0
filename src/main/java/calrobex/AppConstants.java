/*
 * Holds the compile-time constants the program shares: identity strings, port numbers, marker
 * addresses and host names used for signalling, defaults for the local DNS address and the worker
 * count, DNS record and TTL values, and numeric status codes. The five signalling host names are
 * built by putting a label in front of one suffix, so changing SIGNAL_DOMAIN_SUFFIX moves all of
 * them at once.
 */
package calrobex;

public class AppConstants {
    public static final String APP_NAME = "CalroBex";

    public static final String APP_VERSION = "2.7.3";
    public static final String VENDOR_NAME = "Examplesoft";
    public static final String WEBSITE_URL = "http://www.dnsvendor.example";
    public static final String SUPPORT_EMAIL = "support@dnsvendor.example";
    public static final int DNS_PORT = 53;
    public static final int CONTROL_PORT = 19001;
    public static final int RELAY_PORT = 19002;
    public static final String SIGNAL_IP_1 = "127.100.100.1";
    public static final String PING_IP = "127.100.100.100";
    public static final String START_IP = "127.100.100.101";
    public static final String STOP_IP = "127.100.100.102";
    public static final String SIGNAL_DOMAIN_SUFFIX = ".signal.dnsvendor.example";
    /**
     * These concatenations of constants are themselves compile-time constants, so Java inlines
     * them into the classes that use them, and those classes must be recompiled after a change.
     */
    public static final String SIGNAL_HOST = "nxf" + SIGNAL_DOMAIN_SUFFIX;
    public static final String PING_HOST = "ping" + SIGNAL_DOMAIN_SUFFIX;
    public static final String START_HOST = "start" + SIGNAL_DOMAIN_SUFFIX;
    public static final String STOP_HOST = "stop" + SIGNAL_DOMAIN_SUFFIX;
    public static final String RELAY_HOST = "relay" + SIGNAL_DOMAIN_SUFFIX;
    public static final String DEFAULT_LOCAL_DNS_IP = "192.168.0.100";
    public static final int DEFAULT_WORKER_COUNT = 8;
    public static final String RELEASE_HASH = "d033e22ae348aeb5660fc2140aec35850c4da997";

    /**
     * 6 is the SOA record type code that the DNS standard defines.
     */
    public static final int DNS_RECORD_TYPE_SOA = 6;
    public static final String BLOCK_HOST = "block.dnsvendor.example";
    public static final String NSLOOKUP_HOST = "nslookup.dnsvendor.example";
    public static final int DEFAULT_DNS_RESPONSE_TTL = 8;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_LOGIN_ERROR = 1;
    public static final int STATUS_CONNECTION_ERROR = 2;
    public static final int STATUS_UNKNOWN_ERROR = 3;
}
