/*
 * Builds dnsjava resolvers for the local DNS servers named in Config. createResolver passes
 * getLocalDnsServers to a new ExtendedResolver and sets a 6-second timeout with load balancing
 * across those servers, so each call returns a separate resolver. On any exception it logs the
 * error and returns null, which callers must check.
 */
package calrobex;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class ResolverManager {
    private static ResolverManager instance = null;
    
    private Logger logger = null;
    private Config config = null;
            
    private ResolverManager() {
        logger = LoggerFactory.getLogger(this.getClass());
        config = Config.getInstance();
    }
    
    public static ResolverManager getInstance() {
        if (instance == null) {
            instance = new ResolverManager();
        }
        
        return instance;
    }
    
    public Resolver createResolver() {
        ExtendedResolver resolver = null;
        
        try {
            String[] dnss = config.getLocalDnsServers();
            logger.info("RM.cR, Resolving DNS server, {}", Arrays.toString(dnss));
            resolver = new ExtendedResolver(dnss);
            resolver.setTimeout(6);
            resolver.setLoadBalance(true);
        } catch (Exception ee) {
            logger.error("RM.cR, {}", ee.toString());
            logger.error("RM.cR, We use 8.8.8.8!");
        }
        
        return resolver;
    }
}
