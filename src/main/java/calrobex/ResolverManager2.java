/*
 * Lazily created singleton that builds a load-balancing resolver over the configured local DNS
 * servers.
 */
package calrobex;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ResolverManager2 {

    private static ResolverManager2 instance = null;

    private Logger logger = null;
    private Config config = null;

    private ResolverManager2() {

        this.logger = LoggerFactory.getLogger(getClass());

        this.config = Config.getInstance();
    }

    public static ResolverManager2 getInstance() {
        if (instance == null) {
            instance = new ResolverManager2();
        }
        return instance;
    }

    /**
     * Builds a new ExtendedResolver on every call, with a six-second timeout and load balancing,
     * so queries rotate the server tried first. If construction throws, the error is logged and
     * null is returned, so callers need to check for null.
     */
    public Resolver createResolver() {

        ExtendedResolver extendedResolver = null;

        try {
            String[] dnsServers = this.config.getLocalDnsServers();

            this.logger.info("RM.cR, Resolving DNS server, {}", Arrays.toString(dnsServers));

            extendedResolver = new ExtendedResolver(dnsServers);

            extendedResolver.setTimeout(6);

            extendedResolver.setLoadBalance(true);

        } catch (Exception ex) {
            this.logger.error("RM.cR, {}", ex.toString());
            this.logger.error("RM.cR, We use 8.8.8.8!");
        }

        return extendedResolver;
    }
}
