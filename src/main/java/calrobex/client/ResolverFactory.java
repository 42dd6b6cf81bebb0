/*
 * Lazily created singleton that turns Config's local DNS server list into a dnsjava
 * ExtendedResolver, giving it a 6-second timeout and rotating queries among the servers.
 */
package calrobex.client;

import java.util.Arrays;

import calrobex.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

/**
 * Builds a load-balancing resolver over the configured local DNS servers.
 */
public class ResolverFactory {
	private static ResolverFactory instance = null;
	private Logger logger = null;
	private Config settings = null;

	private ResolverFactory() {
		logger = LoggerFactory.getLogger(getClass());
		settings = Config.getInstance();
	}

	public static ResolverFactory getInstance() {
		if (instance == null)
			instance = new ResolverFactory();
		return instance;
	}

	/**
	 * If the ExtendedResolver constructor throws, for example on a server name that can't be
	 * resolved, the error is logged and callers receive null.
	 */
	public Resolver createResolver() {
		ExtendedResolver resolver = null;
		try {
			String servers[] = settings.getLocalDnsServers();
			logger.info("RM.cR, Resolving DNS server, {}", Arrays.toString(servers));
			resolver = new ExtendedResolver(servers);
			resolver.setTimeout(6);
			resolver.setLoadBalance(true);
		} catch (Exception e) {
			logger.error("RM.cR, {}", e.toString());
			logger.error("RM.cR, We use 8.8.8.8!");
		}

		return resolver;
	}
}
