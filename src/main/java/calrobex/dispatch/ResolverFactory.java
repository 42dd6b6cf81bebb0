package calrobex.dispatch;

import java.util.Arrays;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

/***************************************************************************
 * <pre> 
 * ResolverFactory
 * 
 * </pre>
 **************************************************************************/
public class ResolverFactory {
	private static ResolverFactory instance = null;

	private Logger log = null;
	private Config config = null;

	/**
	 * Constructor.
	 * 
	 */
	private ResolverFactory() {
		this.log = LoggerFactory.getLogger(this.getClass());
		this.config = Config.getInstance();
	}

	/**
	 * Gets this singleton.
	 *
	 * @return ResolverFactory - singleton.
	 */
	public static ResolverFactory getInstance() {
		// Created lazily on first call and reused afterwards.
		if (ResolverFactory.instance == null) {
			ResolverFactory.instance = new ResolverFactory();
		}

		return ResolverFactory.instance;
	}

	/**
	 * Creates a resolver. 1> server array 2> load balancing 3> timeout.
	 * 
	 * @return The resolver, or null if it couldn't be created.
	 */
	public Resolver createResolver() {
		// Stays null if building the resolver throws, so callers must check the result for null.
		Resolver r = null;

		try {
			String sDnsServers[] = this.config.getLocalDnsServers();
			this.log.info("RM.cR, Resolving DNS server, {}", Arrays.toString(sDnsServers));

			ExtendedResolver er = new ExtendedResolver(sDnsServers);
			// The timeout is fixed at 6 seconds here and does not come from config.queryTimeout.
			er.setTimeout(6);
			er.setLoadBalance(true);

			r = er;
		} catch (Exception e) {
			this.log.error("RM.cR, {}", e.toString());
			this.log.error("RM.cR, We use 8.8.8.8!");
		}

		return r;
	}

	/////////////////////
	// End of class
	/////////////////////
}
